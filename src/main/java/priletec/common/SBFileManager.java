/*
 * Static helpers that delete or move single files and whole directory trees, recursing depth-first
 * and stopping at the first failure.
 */
package priletec.common;

import java.io.File;

public class SBFileManager {
	/**
	 * 指定した名前のファイルを削除する。
	 * @param filePath	ファイルパス
	 * @return 成功/失敗
	 */
	public static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		if(file.exists())
			return deleteFile(file);
		else
			return false;
	}
	
	/**
	 * 指定したfileを削除する
	 * @param file ファイル
	 * @return 成功/失敗
	 */
	public static boolean deleteFile(File file){
		//ファイルがnullだったら失敗
		if (file == null){
			return false;
		}

		// Children are removed first because File.delete fails on a non-empty directory; a failure
		// midway leaves the already deleted children gone.
		if(file.isDirectory()) {
			String[] children = file.list();
			if(children == null) {
				return false;
			}
			for(int i=0; i<children.length; i++) {
				boolean success = deleteFile(new File(file, children[i]));
				if(!success) {
					return false;
				}
			}
		}
		return file.delete();
	}
	
	/**
	 * 指定したファイルを指定した場所に移動する。
	 * @param target 移動元
	 * @param moveDir 移動先
	 * @return 成功/失敗
	 */
	public static boolean moveFile(File target,File moveDir)
	{
		File[] file = target.listFiles();
		// A directory's contents are merged into moveDir itself, not into a subfolder named after
		// target, and the emptied source folders stay behind.
		if(target.isDirectory()){
			if(file == null)
				return false;
			if(!moveDir.exists())
				moveDir.mkdirs();
			for(File f:file){
				if(f.isDirectory()){
					File dir = new File(moveDir,f.getName());
					if(!dir.exists()){
						dir.mkdirs();
					}
					if(!moveFile(f,dir))
						return false;
				}
				else{
					if(!f.renameTo(new File(moveDir,f.getName())))
						return false;
				}
			}
		}
		else
		{
			if(!target.renameTo(new File(moveDir,target.getName())))
				return false;
		}
		return true;
	}
}
