/*
 * Accepts files whose names end with any listed suffix, plus any directory while acceptDir is
 * true, which is the default.
 */
package priletec.common;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;

public class SuffixFileFilter implements FileFilter{

	private boolean acceptDir = true;

	private ArrayList<String> suffixList;

	public SuffixFileFilter(){
		suffixList = new ArrayList<String>();
	}

	public SuffixFileFilter(ArrayList<String> suffixlist){
		// The given list is kept, not copied, so addAcceptSuffix also adds to the caller's list.
		suffixList = suffixlist;

	}

	public void addAcceptSuffix(String suffix){
		suffixList.add(suffix);
	}

	/**
	* Sets whether directories are accepted regardless of their suffix.
	*@param accept accept directories (true) or not (false)
	*/
	public void acceptDirectory(boolean accept){
		acceptDir = accept;
	}

	@Override
	public boolean accept(File file) {

		if ((acceptDir == true) && (file.isDirectory())){
			return true;
		}

		Iterator<String> i = suffixList.iterator();
		while(i.hasNext()){
			String str = i.next();
			// Plain case-sensitive endsWith with no dot added: suffix txt also accepts
			// notes.mytxt.
			if (file.getName().endsWith(str)){
				return true;
			}
		}
		return false;
	}
	

}
