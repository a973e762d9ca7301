/*
 * Persists an object's instance fields as one JSON file and loads them back by reflection.
 * saveFile turns the declared fields of the runtime class and mLevel-1 superclasses into a
 * JSONObject, converting string and long lists and string-keyed maps, and writes it as UTF-8.
 * readFromFile parses the file and assigns each key to the field of the same name.
 * getLocalFullPath chooses one of two name-and-directory sets by the mode AppContext reports at
 * construction, so the two modes use separate files unless they are given the same name and
 * directories. Names from addIgnoreField are skipped in both directions, and names from
 * addForceField are written and read as nested objects.
 */
package app.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.emoji.panel.EmoticonText;
import app.core.AppContext;

public class JsonFileModel {

	/**
	 * File name used in encrypted mode, taken as is; when it is empty, the class's simple name is
	 * used.
	 */
	public String mLocalFileName = "";

	/**
	 * File name used in decrypted mode; ".txt" is appended unless the name already ends with it or
	 * mIsStreamData is set.
	 */
	public String mDecryptedLocalFileName = "";

	/**
	 * Number of classes, counted from the runtime class upward, whose declared fields are saved
	 * and looked up. The constructor sets 1, so for a subclass only its own fields count and this
	 * class's fields are left out.
	 */
	protected int mLevel = 0;

	/**
	 * When true, decrypted-mode file names get no ".txt" suffix.
	 */
	protected boolean mIsStreamData = false;

	private ArrayList<String> mAryIgnoreFields = new ArrayList<String>();

	private ArrayList<String> mAryForceFields = new ArrayList<String>();

	/**
	 * Set once in the constructor: true unless AppContext reports decrypted mode. It selects both
	 * the file name and the directory list in getLocalFullPath.
	 */
	private boolean mEncrypted = false;

	/**
	 * Directory names joined in order under the root path in encrypted mode; the decrypted-mode
	 * list below works the same way.
	 */
	private ArrayList<String> mAryDirectories = new ArrayList<String>();

	private ArrayList<String> mAryDecryptedDirectories = new ArrayList<String>();

	public JsonFileModel() {
		super();

		if (AppContext.isDecryptedMode() == false) {
			mEncrypted = true;
		} else {
			mEncrypted = false;
		}

		mLevel = 1;
	}

	/**
	 * Searches the declared fields of up to mLevel classes, starting at object's class and moving
	 * up, and stops at the first class that declares the name. Returns null for a null or empty
	 * name or when none of those classes declares it; a null object means this model.
	 */
	private Field getDeclaredField(Object object, String fieldName) {
		Field result = null;

		if (fieldName == null) {
			EmoticonText.logError();
		} else if (fieldName.length() == 0) {
			EmoticonText.logError();
		} else {
			if (object == null) {
				object = this;
			}

			Class<?> tempClass = object.getClass();

			for (int i = 0; i < mLevel; i++) {
				try {
					result = tempClass.getDeclaredField(fieldName);
					break;
				} catch (NoSuchFieldException e) {
					tempClass = tempClass.getSuperclass();
				}
			}
		}

		return result;
	}

	/**
	 * Collects the fields of level classes, skipping statics, Runnable-typed fields and names in
	 * aryIgnoreFields, and maps each name to its value. Each step moves to getSuperclass, so level
	 * must not count past java.lang.Object.
	 */
	private JSONObject getJsonObject(Object object, int level, ArrayList<String> aryNestedFields, ArrayList<String> aryIgnoreFields) {
		if (object == null) {
			object = this;
		}

		Class<?> currentClass = object.getClass();

		ArrayList<Field> fields = new ArrayList<Field>();

		for (int i = 0; i < level; i++) {
			for (Field field : currentClass.getDeclaredFields()) {
				if (field.getGenericType().toString().equals("java.lang.Runnable")) {
					continue;
				}

				fields.add(field);
			}

			currentClass = currentClass.getSuperclass();
		}

		JSONObject result = new JSONObject();

		for (Field field : fields) {
			if (aryIgnoreFields != null) {
				if (aryIgnoreFields.contains(field.getName())) {
					continue;
				}
			}

			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}

			// setAccessible lets non-public fields be read. A failed read is logged and leaves
			// value null for that field.
			field.setAccessible(true);

			Object value = null;

			try {
				value = field.get(object);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();

				EmoticonText.logError();

				EmoticonText.writeLogFile(e.toString());

				EmoticonText.writeLogFile(field.getName());

				EmoticonText.writeLogFile(field.getGenericType().toString());
			} catch (IllegalAccessException e) {
				e.printStackTrace();

				EmoticonText.logError();

				EmoticonText.writeLogFile(e.toString());

				EmoticonText.writeLogFile(field.getName());

				EmoticonText.writeLogFile(field.getGenericType().toString());
			}

			// Conversions depend on exact generic type strings; for example, a field declared as
			// List<String> or ArrayList<Integer> matches none of them and is put unconverted.
			if (value != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.String>")) {
				if (value instanceof ArrayList) {
					ArrayList aryStrings = (ArrayList) value;
					value = new JSONArray(aryStrings);
				} else {
					EmoticonText.logError();
					return result;
				}
			}

			if (value != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.Long>")) {
				if (value instanceof ArrayList) {
					ArrayList aryLongs = (ArrayList) value;
					value = new JSONArray(aryLongs);
				} else {
					EmoticonText.logError();
					return result;
				}
			}

			// This prefix matches any HashMap keyed by String with a java.lang value type, such as
			// HashMap<String, Integer> or HashMap<String, Object>.
			if (value != null && field.getGenericType().toString()
				.startsWith("java.util.HashMap<java.lang.String, java.lang.")) {
				if (value instanceof HashMap) {
					HashMap map = (HashMap) value;
					value = new JSONObject(map);
				} else {
					EmoticonText.logError();
					return result;
				}
			}

			// Nested fields are serialized with depth 1 and no ignore list, so only the nested
			// class's own fields are written; a null one is left null.
			if (value != null && aryNestedFields != null) {
				if (aryNestedFields.contains(field.getName())) {
					value = getJsonObject(value, 1, null, null);
				}
			}

			try {
				// JSONObject.put with a null value removes the key, so null fields, including
				// fields that failed to read, are left out of the file.
				result.put(field.getName(), value);
			} catch (JSONException e) {
				e.printStackTrace();

				EmoticonText.logError();

				EmoticonText.writeLogFile(e.toString());

				EmoticonText.writeLogFile(field.getName());

				EmoticonText.writeLogFile(field.getGenericType().toString());
			}
		}
		return result;
	}

	/**
	 * Assigns each JSON key to the same-named field of object, turning arrays and objects back
	 * into the field's list, map, enum or nested type. A key with no matching field, an unknown
	 * enum name or a failed force-field build is skipped. A bad list element, or a value of the
	 * wrong JSON kind for a list or map field, returns false at once, and keys already handled
	 * stay assigned.
	 */
	private boolean setObjectWithJSONObject(Object object, JSONObject jsonObject, int level, ArrayList<String> aryForceFields, ArrayList<String> aryIgnoreFields) {
		if (object == null) {
			object = this;
		}

		Iterator<String> iterator = jsonObject.keys();

		while (iterator.hasNext()) {
			String key = iterator.next();

			if (aryIgnoreFields != null) {
				if (aryIgnoreFields.contains(key)) {
					continue;
				}
			}

			Object value = null;

			try {
				value = jsonObject.get(key);
			} catch (JSONException e) {
				e.printStackTrace();

				EmoticonText.logError();

				continue;
			}

			Field field = getDeclaredField(object, key);

			if (field == null) {
				// 该项是废弃项
			} else {
				if (value != null && field.getGenericType().toString()
					.equals("java.util.ArrayList<java.lang.String>")) {
					if (value instanceof JSONArray) {
						JSONArray aryStrings = (JSONArray) value;

						ArrayList<String> newList = new ArrayList<String>();
						for (int i = 0; i < aryStrings.length(); ++i) {
							try {
								// getString coerces non-string elements, so a number 5 in the
								// array becomes "5".
								newList.add(aryStrings.getString(i));
							} catch (JSONException e) {
								e.printStackTrace();

								EmoticonText.logError();

								EmoticonText.writeLogFile(e.toString());
								return false;
							}
						}
						value = newList;
					} else {
						EmoticonText.logError();
						return false;
					}
				}

				if (value != null && field.getGenericType().toString()
					.equals("java.util.ArrayList<java.lang.Long>")) {
					if (value instanceof JSONArray) {
						JSONArray aryLongs = (JSONArray) value;

						ArrayList<Long> newList = new ArrayList<Long>();
						for (int i = 0; i < aryLongs.length(); ++i) {
							try {
								// getLong accepts numbers and numeric strings; any other element
								// throws and ends the whole load with false.
								newList.add(aryLongs.getLong(i));
							} catch (JSONException e) {
								e.printStackTrace();

								EmoticonText.logError();

								EmoticonText.writeLogFile(e.toString());
								return false;
							}
						}
						value = newList;
					} else {
						EmoticonText.logError();
						return false;
					}
				}

				if (value != null && field.getGenericType().toString()
					.startsWith("java.util.HashMap<java.lang.String, java.lang.")) {
					if (value instanceof JSONObject) {
						JSONObject jsonProperties = (JSONObject) value;
						// 将key,value分开存储到hashmap里
						HashMap<String, Object> map = new HashMap<String, Object>();
						for (Iterator<String> iter = jsonProperties.keys(); iter.hasNext();) {
							String jsonKey = iter.next();
							Object theValue = null; // 不定类型，所以用Object作为通配
							try {
								theValue = jsonProperties.get(jsonKey);
							} catch (JSONException e) {
								e.printStackTrace();

								EmoticonText.logError();

								EmoticonText.writeLogFile(jsonKey);

								return false;
							}
							// Map values are stored exactly as org.json produced them, so nested
							// objects and arrays stay JSONObject and JSONArray.
							map.put(jsonKey, theValue);
						}
						value = map;
					} else {
						EmoticonText.logError();
						return false;
					}
				}

				// Enum fields are rebuilt with the enum's static valueOf, so the stored value must
				// be the constant's name. An unknown name or a non-string value makes the invoke
				// fail, and the key is skipped with the field unchanged.
				if (field.getType().isEnum()) {
					// 枚举（Enum）
					Method method;
					try {
						method = field.getType().getDeclaredMethod("valueOf", String.class);
					} catch (NoSuchMethodException e1) {
						e1.printStackTrace();

						EmoticonText.logError();

						EmoticonText.writeLogFile(e1.toString());

						continue;
					}

					try {
						value = method.invoke(field.getType(), value);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();

						EmoticonText.logError();

						EmoticonText.writeLogFile(e.toString());

						continue;
					} catch (IllegalAccessException e) {
						e.printStackTrace();

						EmoticonText.logError();

						EmoticonText.writeLogFile(e.toString());

						continue;
					} catch (InvocationTargetException e) {
						e.printStackTrace();

						EmoticonText.logError();

						EmoticonText.writeLogFile(e.toString());

						continue;
					}
				}

				// Force fields are matched against the instance's own list rather than
				// aryForceFields, so the nested depth-1 call below uses the same names. The value
				// must be a JSON object. A new instance of the field's type is created through its
				// no-argument constructor and filled from that object, which mirrors how saveFile
				// writes these fields.
				if (mAryForceFields.contains(field.getName())) {
					if (value instanceof JSONObject){

					} else {
						EmoticonText.logError();
						continue;
					}

					JSONObject jsonField = (JSONObject) value;

					try {
						value = field.getType().newInstance();
					} catch (InstantiationException e1) {
						e1.printStackTrace();

						EmoticonText.logError();
						continue;
					} catch (IllegalAccessException e1) {
						e1.printStackTrace();

						EmoticonText.logError();
						continue;
					}

					if (setObjectWithJSONObject(value, jsonField, 1, null, null) == false) {
						EmoticonText.logError();
						continue;
					}
				}

				field.setAccessible(true);

				try {
					// A value that does not fit the field, such as JSONObject.NULL for a String
					// field or a Double for an int field, makes set throw
					// IllegalArgumentException; the error is logged and the field keeps its old
					// value.
					field.set(object, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

					EmoticonText.logError();

					EmoticonText.writeLogFile(e.toString());

					EmoticonText.writeLogFile(field.getName());

					EmoticonText.writeLogFile(field.getGenericType().toString());

					EmoticonText.writeLogFile(field.getType().toString());

					EmoticonText.writeLogFile(field.getType().isEnum() + "");

					EmoticonText.writeLogFile(field.getDeclaringClass().toString());

					EmoticonText.writeLogFile(field.getDeclaringClass().isEnum() + "");
				} catch (IllegalAccessException e) {
					e.printStackTrace();

					EmoticonText.logError();

					EmoticonText.writeLogFile(e.toString());

					EmoticonText.writeLogFile(field.getName());

					EmoticonText.writeLogFile(field.getGenericType().toString());

					EmoticonText.writeLogFile(field.getType().toString());
				}
			}
		}

		return true;
	}

	public void addDecryptedDirectory(String decryptedDirectory) {
		mAryDecryptedDirectories.add(decryptedDirectory);
	}

	public void addDirectory(String directory) {
		mAryDirectories.add(directory);
	}

	/**
	 * Names added here are written as nested JSON objects and read back into a new instance of the
	 * field's type, so that type needs a no-argument constructor.
	 */
	public void addForceField(String name) {
		mAryForceFields.add(name);
	}

	/**
	 * Ignored names are neither written on save nor assigned on load.
	 */
	public void addIgnoreField(String name) {
		mAryIgnoreFields.add(name);
	}

	/**
	 * Returns true here. isLocalFileExist, removeFile and saveFile stop when it returns false, so
	 * an override can block them.
	 */
	public boolean generateLocalFullPath() {
		return true;
	}

	/**
	 * Example: a class UserData in decrypted mode with an empty mDecryptedLocalFileName, root "/r"
	 * and decrypted directories ["a", "b"] gives "/r/a/b/UserData.txt". Encrypted mode uses
	 * mLocalFileName and the other directory list, with no suffix.
	 */
	public String getLocalFullPath() {
		String name;

		if (mEncrypted == true) {
			name = mLocalFileName;
		} else {
			name = mDecryptedLocalFileName;
		}

		if (name == null || name.length() <= 0) {
			name = getClass().getSimpleName();
		}

		if (mEncrypted == true) {

		} else {
			if (mIsStreamData) {

			} else {
				if (name.endsWith(".txt") == false) {
					name += ".txt";
				}
			}
		}

		String path = "";

		if (AppContext.getRootPath().length() > 0) {
			path = AppContext.getRootPath();
		}

		for (String directory : (mEncrypted == true) ? (mAryDirectories) : (mAryDecryptedDirectories)) {
			path = new File(path, directory).toString();
		}

		// ensureDirectory runs on the directory part before the file name is appended;
		// protectedWriteToFile creates the file but not its parent directories.
		EmoticonText.ensureDirectory(path);

		path = new File(path, name).toString();

		return path;
	}

	/**
	 * getFields returns only public fields, including inherited and static ones, so the map always
	 * holds mLocalFileName and mDecryptedLocalFileName as well as the subclass's public fields.
	 */
	public HashMap<String, Object> getModelHashMap() {
		HashMap<String, Object> result = new HashMap<String, Object>();

		for (Field field : this.getClass().getFields()) {
			try {
				result.put(field.getName(), field.get(this));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public boolean isLocalFileExist() {
		boolean result = false;

		do {
			if (generateLocalFullPath() == false) {
				break;
			}

			String path = getLocalFullPath();
			File file = new File(path);

			if (file.exists() && file.isFile()) {
			} else {
				break;
			}

			result = true;
		} while (false);

		return result;
	}

	/**
	 * Reads the whole file in one read call into a buffer sized by available(). Returns null when
	 * the file is missing or when opening or reading fails.
	 */
	protected byte[] protectedReadFromFile(String path) {
		byte[] fileBytes = null;

		do {
			File file = new File(path);

			if (file.exists()) {
			} else {
				break;
			}

			FileInputStream fInputStream = null;
			try {
				fInputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				break;
			}

			try {
				byte[] buffer = new byte[fInputStream.available()];

				fInputStream.read(buffer);

				fInputStream.close();

				fileBytes = buffer;
			} catch (IOException e) {
				break;
			}
		} while (false);

		return fileBytes;
	}

	/**
	 * Creates the file if needed and overwrites its contents, because FileOutputStream truncates.
	 * Failures are logged and not reported to the caller.
	 */
	protected void protectedWriteToFile(byte[] data, String path) {
		File file = new File(path);

		if (file.exists() == false) {
			try {
				if (file.createNewFile()) {

				} else {
					EmoticonText.logError();
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();

				EmoticonText.logError();

				EmoticonText.writeLogFile(e.toString());

				EmoticonText.writeLogFile("localPath:" + path);

				return;
			}
		}

		FileOutputStream outStream = null;

		try {
			outStream = new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			EmoticonText.logError();

			EmoticonText.writeLogFile(e.toString());

			return;
		}

		try {
			outStream.write(data);
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();

			EmoticonText.logError();

			EmoticonText.writeLogFile(e.toString());
		} finally {
			try {
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();

				EmoticonText.logError();

				EmoticonText.writeLogFile(e.toString());
			}
		}
	}

	/**
	 * Returns false when the file is missing, empty or not a JSON object, or when
	 * setObjectWithJSONObject fails; in that last case, fields set before the failure keep their
	 * new values.
	 */
	public boolean readFromFile() {
		boolean result = false;

		do {
			if (isLocalFileExist() == false) {
				break;
			}

			String path = getLocalFullPath();

			File file = new File(path);

			FileInputStream fInputStream = null;
			try {
				fInputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				EmoticonText.logError();

				break;
			}

			byte[] fileBytes = null;
			try {
				fileBytes = new byte[fInputStream.available()];

				fInputStream.read(fileBytes);

				fInputStream.close();
			} catch (IOException e) {
				break;
			}

			// Decodes as UTF-8, the same encoding saveFile writes.
			String string = EncodingUtils.getString(fileBytes, "UTF-8");

			if (string == null) {
				break;
			}

			if (string.length() == 0) {
				break;
			}

			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(string);
			} catch (JSONException e) {
				e.printStackTrace();

				EmoticonText.logError();

				EmoticonText.writeLogFile(e.toString());

				break;
			}

			result = setObjectWithJSONObject(this, jsonObject, mLevel, mAryForceFields, mAryIgnoreFields);
		} while (false);

		return result;
	}

	public void removeFile() {
		if (generateLocalFullPath() == false) {

		} else {
			String localPath = getLocalFullPath();
			File file = new File(localPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Force fields also serve as the nested-field list, so each one is written as a JSON object of
	 * its own declared fields. Returns true once the write has been attempted, because
	 * protectedWriteToFile only logs its failures.
	 */
	public boolean saveFile() {
		boolean result = false;

		do {
			if (generateLocalFullPath() == false) {
				break;
			}

			JSONObject jsonObject = getJsonObject(null, mLevel, mAryForceFields, mAryIgnoreFields);

			if (mAryIgnoreFields.isEmpty() == false) {
				for (String ignoreString : mAryIgnoreFields) {
					jsonObject.remove(ignoreString);
				}
			}

			try {
				byte[] data = jsonObject.toString().getBytes("UTF8");

				protectedWriteToFile(data, getLocalFullPath());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

				EmoticonText.logError();

				break;
			}

			result = true;
		} while (false);

		return result;
	}

	/**
	 * Keeps the first level entries and appends the new one, which replaces the entry at index
	 * level and drops any deeper ones; for example, ["a", "b", "c"] with level 1 and "x" becomes
	 * ["a", "x"]. A level at or past the size just appends.
	 */
	public void setDecryptedDirectory(String decryptedDirectory, int level) {
		// 去除level层以后的目录
		while (mAryDecryptedDirectories.size() > level) {
			mAryDecryptedDirectories.remove(mAryDecryptedDirectories.size() - 1);
		}

		mAryDecryptedDirectories.add(decryptedDirectory);
	}

	/**
	 * Same trimming as setDecryptedDirectory, applied to the encrypted-mode list.
	 */
	public void setDirectory(String directory, int level) {
		// 去除level层以后的目录
		while (mAryDirectories.size() > level) {
			mAryDirectories.remove(mAryDirectories.size() - 1);
		}

		mAryDirectories.add(directory);
	}

}
