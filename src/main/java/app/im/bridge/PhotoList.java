/*
 * Holds a list of users as two parallel lists, numeric ids and the names UserInfoManager maps them
 * to, where one index in both always names the same user. Add and remove methods look up the
 * missing half through UserInfoManager and refuse duplicates. Lists found with unequal lengths are
 * treated as corrupt: usually both are cleared, the problem is logged through
 * EmoticonText.logError, and the method returns false. The entries belong to the current fileId,
 * which also yields the local file names.
 */
package app.im.bridge;

import app.storage.JsonFileModel;
import app.user.UserInfoManager;
import app.emoji.panel.EmoticonText;

import java.util.ArrayList;

public class PhotoList  extends JsonFileModel
{
	public PhotoList()
	{
		mLevel = 2;
	}
	
	private ArrayList<Long> ids = new ArrayList<>();
	protected ArrayList<String> paths = new ArrayList<>();

	
	private String pathAt(int pos)
	{
		if(paths.size() != ids.size())
		{
			EmoticonText.logError();
			return "";
		}
		if(pos >= paths.size())
		{
			EmoticonText.logError();
			return "";
		}
		return paths.get(pos);
	}
	
	private long idAt(int pos)
	{
		if(paths.size() != ids.size())
		{
			EmoticonText.logError();
			return 0;
		}
		if(pos >= paths.size())
		{
			EmoticonText.logError();
			return 0;
		}
		return ids.get(pos);
	}
	
	/**
	 * Works like addId but starts from a name. If the looked-up id is already present, it returns
	 * false, and it logs only when the name is missing, since then the two lists disagree.
	 */
	private boolean addPath(String path)
	{
		if(! RecordSendHandler.checkUserId(path))
		{
			EmoticonText.logError();
			return false;
		}
		
		long id = UserInfoManager.getInstance().getIdByName(path);
		
		if(path.length() == 0)
		{
			EmoticonText.logError();
			return false;
		}
		if (ids.size() != paths.size())
		{
			ids.clear();
			paths.clear();
			EmoticonText.logError();
			return false;
		}
		if (ids.contains(id))
		{
			if (! paths.contains(path))
				EmoticonText.logError();
			return false;
		}
		if (paths.contains(path))
		{
			EmoticonText.logError();
			return false;
		}
		
		ids.add(id);
		paths.add(path);
		return true;
	}
	
	/**
	 * Returns true only when entries were dropped. An empty list gives false, and unequal lists
	 * are cleared but still return false.
	 */
	public final boolean clearAll()
	{
		if(ids.size() != paths.size())
		{
			ids.clear();
			paths.clear();
			EmoticonText.logError();
			return false;
		}
		if(ids.size() == 0)
			return false;
		
		ids.clear();
		paths.clear();
		return true;
	}
	
	/**
	 * Appends one user after looking up its name. Id 0 or an empty name is rejected; an id already
	 * present returns false, and this is logged only if its name is absent.
	 */
	public final boolean addId(long id)
	{
		if(id == 0)
		{
			EmoticonText.logError();
			return false;
		}
		
		String path = UserInfoManager.getInstance().getNameById(id);
		
		if(path.length() == 0)
		{
			EmoticonText.logError();
			return false;
		}
		if (ids.size() != paths.size())
		{
			ids.clear();
			paths.clear();
			EmoticonText.logError();
			return false;
		}
		if (ids.contains(id))
		{
			if (! paths.contains(path))
				EmoticonText.logError();
			return false;
		}
		if (paths.contains(path))
		{
			EmoticonText.logError();
			return false;
		}
		
		ids.add(id);
		paths.add(path);
		return true;
	}
	
	/**
	 * Inserts at index 0 of both lists to keep them aligned. A name already present returns false
	 * without logging, while id 0 or an id held by another name is logged.
	 */
	public final boolean addPathFirst(String path)
	{
		if(! RecordSendHandler.checkUserId(path))
		{
			EmoticonText.logError();
			return false;
		}

		if(paths.contains(path))
			return false;
		
		long id = UserInfoManager.getInstance().getIdByName(path);
		
		if(ids.contains(id))
		{
			EmoticonText.logError();
			return false;
		}
		if(id == 0)
		{
			EmoticonText.logError();
			return false;
		}
			
		paths.add(0, path);
		ids.add(0, id);
		
		return true;
	}
	
	/**
	 * Appends ids in order, skipping ones already paired with their name. A missing name, or a
	 * name held by another id, stops the loop with false, though ids appended earlier stay.
	 * Example: with ids [3], input [3, 4] appends only 4 and returns true.
	 */
	public final boolean addIds(ArrayList<Long> idsin)
	{
		if(idsin.size() == 0)
			return false;
		
		if (ids.size() != paths.size())
		{
			ids.clear();
			paths.clear();
			EmoticonText.logError();
			return false;
		}
		
		boolean change = false;
		
		for(long id : idsin)
		{
			String path = UserInfoManager.getInstance().getNameById(id);
			if(path.length() == 0)
			{
				EmoticonText.logError();
				return false;
			}
			if (ids.contains(id))
			{
				if (! paths.contains(path))
				{
					EmoticonText.logError();
					return false;
				}
				continue;
			}
			if (paths.contains(path))
			{
				EmoticonText.logError();
				return false;
			}
			
			ids.add(id);
			paths.add(path);
			change = true;
		}
		
		return change;
	}
	
	/**
	 * Returns the internal list, not a copy, so edits by the caller change this model and can
	 * break its alignment with paths.
	 */
	public final ArrayList<Long> getIds()
	{
		return ids;
	}
	
	/**
	 * Removes a user only when both the id and its looked-up name are present. ids.remove(id)
	 * boxes the long, so it removes by value rather than by index.
	 */
	public final boolean removeId(long id)
	{
		if(ids.size() != paths.size())
		{
			ids.clear();
			paths.clear();
			EmoticonText.logError();
			return false;
		}
		if(id == 0)
		{
			EmoticonText.logError();
			return false;
		}
		
		String path = UserInfoManager.getInstance().getNameById(id);
		
		if(path.length() == 0)
		{
			EmoticonText.logError();
			return false;
		}
		if (!ids.contains(id))
		{
			if (paths.contains(path))
				EmoticonText.logError();
			return false;
		}
		if (!paths.contains(path))
		{
			EmoticonText.logError();
			return false;
		}
		
		ids.remove(id);
		paths.remove(path);
		
		if(ids.size() != paths.size())
		{
			ids.clear();
			paths.clear();
			EmoticonText.logError();
			return false;
		}
		else
			return true;
	}
	
	public final boolean removePath(String path)
	{
		if(ids.size() != paths.size())
		{
			ids.clear();
			paths.clear();
			EmoticonText.logError();
			return false;
		}
		
		if(! RecordSendHandler.checkUserId(path))
		{
			EmoticonText.logError();
			return false;
		}
		
		long id = UserInfoManager.getInstance().getIdByName(path);
		
		if(id == 0)
		{
			EmoticonText.logError();
			return false;
		}
		if (!ids.contains(id))
		{
			if (paths.contains(path))
				EmoticonText.logError();
			return false;
		}
		if (!paths.contains(path))
		{
			EmoticonText.logError();
			return false;
		}
		
		ids.remove(id);
		paths.remove(path);
		
		if(ids.size() != paths.size())
		{
			ids.clear();
			paths.clear();
			EmoticonText.logError();
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Input equal to the current ids element by element changes nothing and returns false.
	 * Example: current [5, 7] with input [5, 7] returns false, while input [7, 5] differs at index
	 * 0 and rebuilds both lists.
	 */
	public final boolean replaceIds(ArrayList<Long> idsin)
	{
		if(idsin.size() == 0 && ids.size() == 0)
			return false;
		
		if (ids.size() == idsin.size())
		{
			boolean same = true;
			for(int i = 0; i < idsin.size(); ++ i)
				if(! idsin.get(i).equals(ids.get(i)))
				{
					same = false;
					break;
				}
			if(same)
				return false;
		}
		
		// Both lists are emptied before validation, so a failing id leaves the model empty rather
		// than unchanged.
		ids.clear();
		paths.clear();
		for(long id : idsin)
		{
			if(id == 0)
			{
				ids.clear();
				paths.clear();
				EmoticonText.logError();
				return false;
			}
			String path = UserInfoManager.getInstance().getNameById(id);
			if(path.length() == 0)
			{
				ids.clear();
				paths.clear();
				EmoticonText.logError();
				return false;
			}
			if (paths.contains(path))
			{
				ids.clear();
				paths.clear();
				EmoticonText.logError();
				return false;
			}
			paths.add(path);
		}
		// A shallow copy, so later edits to the caller's list do not reach this model.
		ids = (ArrayList<Long>)idsin.clone();
		
		if(ids.size() != paths.size())
		{
			ids.clear();
			paths.clear();
			EmoticonText.logError();
			return true;
		}
		else
			return true;
	}
	
	public final ArrayList<String> getPaths()
	{
		return paths;
	}
	
	public final boolean containsId(long id)
	{
		if(id == 0)
		{
			EmoticonText.logError();
			return false;
		}
		return ids.contains(id);
	}
	
	public final boolean containsPath(String path)
	{
		if(! RecordSendHandler.checkUserId(path))
		{
			EmoticonText.logError();
			return false;
		}
		return paths.contains(path);
	}
	
	
	
	protected long fileId;
	
	public final long getFileId()
	{
		return fileId;
	}

	/**
	 * The same id keeps the entries; any other id discards them, as they belonged to the previous
	 * file.
	 */
	public final void setFileId(long fileIdin)
	{
		if(fileId == fileIdin)
			return;
		fileId = fileIdin;
		ids.clear();
		paths.clear();
	}

	/**
	 * Fails while no file id is set. Example: fileId 255 gives the names "255" and "ff".
	 */
	@Override
	public boolean generateLocalFullPath()
	{
		if(fileId == 0)
			return false;
		mLocalFileName = String.valueOf(fileId);
		mDecryptedLocalFileName = Long.toHexString(fileId);
		return true;
	}
}
