package com.example.btchat;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class CntxUtils {
	
	/* Relative folder paths of different file storage folders for each of the three media types
	 * Make changes to these paths to change locations of UWCntxComm file storage. */
	public static String CNTX_VIDEO_DIR    		= "/UWdownload/video";  // Folder contains all DOWNLOADED media files
	public static String CNTX_IMAGE_DIR    		= "/UWdownload/picture"; // Folder contains all DOWNLOADED media files
	public static String CNTX_IMAGE_DIR_UP      = "/UWupload/picture";  // Folder contains all SELF-CREATED media files en route to upload
	public static String CNTX_TEXT_DIR     		= "/UWdownload/text";  // Folder contains all DOWNLOADED media files
	
	/* Variables for server URLs. */
	public static String CNTX_SERVER_VIDEO_URL  = "http://media-server.example/UnderwaterComm/uploads/video/";
	public static String CNTX_SERVER_IMAGE_URL  = "http://media-server.example/UnderwaterComm/uploads/picture/";
	public static String CNTX_SERVER_TEXT_URL   = "http://media-server.example/UnderwaterComm/uploads/text/";
	
	public static String CNTX_BASE_DIR;
	
	
    // Deny constructor for static file utilities class.
	private CntxUtils() {
	} 
	
	
    static {
        // Initialize common storage path
        File root = Environment.getExternalStorageDirectory();   	
	    // All folder and file paths below are built from this root. The block runs once, on first
	    // use of the class, so later changes to the folder fields create no new folders here.
	    CNTX_BASE_DIR = root.getAbsolutePath();
	    
		// Make sure media folder paths exist. Create if they don't
		File fVideo = new File(CNTX_BASE_DIR + CNTX_VIDEO_DIR);
		if (!fVideo.exists()){
			fVideo.mkdirs();
		}
		
		File fImage = new File(CNTX_BASE_DIR + CNTX_IMAGE_DIR);
		if (!fImage.exists()){
			fImage.mkdirs();
		}
		
		File fImageUp = new File(CNTX_BASE_DIR + CNTX_IMAGE_DIR_UP);
		if (!fImageUp.exists()){
			fImageUp.mkdirs();
		}
		
		File fText = new File(CNTX_BASE_DIR + CNTX_TEXT_DIR);
		if (!fText.exists()){
			fText.mkdirs();
		}
    }
	
	public static String buildFullVideoFilePath(String fileName){
		// fileName is appended as is, e.g. "a.mp4" gives CNTX_BASE_DIR +
		// "/UWdownload/video/a.mp4".
		String fullFilePath = CNTX_BASE_DIR + CNTX_VIDEO_DIR + "/" + fileName; 
		return fullFilePath;
	}
	
	public static String buildFullImageFilePath(String fileName){
		String fullFilePath = CNTX_BASE_DIR + CNTX_IMAGE_DIR + "/" + fileName; 
		return fullFilePath;
	}
	
	public static String buildFullImageUpFilePath(String fileName){
		String fullFilePath = CNTX_BASE_DIR + CNTX_IMAGE_DIR_UP + "/" + fileName; 
		return fullFilePath;
	}
	
	public static String buildFullTextFilePath(String fileName){
		String fullFilePath = CNTX_BASE_DIR + CNTX_TEXT_DIR + "/" + fileName; 
		return fullFilePath;
	}
	
	/* Clear all files in the download folders of each of the three media types.
	 * Use with caution as it deletes all downloaded media -- should be called with a warning 
	 */
	public static void clearDownloadStorage(){
		
		// Only the three download folders are cleared; the upload folder CNTX_IMAGE_DIR_UP keeps
		// its files.
		String textDir = CNTX_BASE_DIR + CntxUtils.CNTX_TEXT_DIR;
		String imageDir = CNTX_BASE_DIR + CntxUtils.CNTX_IMAGE_DIR;
		String videoDir = CNTX_BASE_DIR + CntxUtils.CNTX_VIDEO_DIR;
		
	    deleteFiles(textDir);
	    deleteFiles(imageDir);
	    deleteFiles(videoDir);
	    
	    // Make sure the directories exist again
		File fVideo = new File(CNTX_BASE_DIR + CNTX_VIDEO_DIR);
		if (!fVideo.exists()){
			fVideo.mkdirs();
		}
		
		File fImage = new File(CNTX_BASE_DIR + CNTX_IMAGE_DIR);
		if (!fImage.exists()){
			fImage.mkdirs();
		}
		
		File fText = new File(CNTX_BASE_DIR + CNTX_TEXT_DIR);
		if (!fText.exists()){
			fText.mkdirs();
		}
	    
	}
	
	// Deletes all files in a specific directory
	public static void deleteFiles(String directoryName){
		File dir = new File(directoryName);
		File[] files = dir.listFiles();
		// listFiles gives null when the folder is missing or not a directory, in which case
		// nothing is deleted.
		if (files != null) {
	        for (File file : files) {
	            // Deletion is not recursive: a non-empty subfolder stays, and each failure is
	            // printed while the loop goes on.
	            if (!file.delete()) {
	                System.out.println("Failed to delete "+file);
	            }
	        }
		}
	}
	
	// Deletes one specific file
	public static void deleteSpecificFile(String fullFileName){
		File file = new File(fullFileName);
        if (!file.delete()) {
        	System.out.println("Failed to delete "+ file);
        }
	}
	
	// Deletes the files in a directory whose path contains the given name
	public static void deleteSpecificFiles(String directoryName, String fName){
		File dir = new File(directoryName);
		File[] files = dir.listFiles();
		if (files != null) {
	        for (File file : files) {
	        	// This is a substring test on the whole path, not just the file name, so an fName
	        	// that also occurs in directoryName selects every file there.
	        	if (file.toString().contains(fName)){
		            if (!file.delete()) {
		                System.out.println("Failed to delete "+file);
		            }
	        	}
	        }
		}
	}
	
	// Copy a single file
	public static void copyFile(String srFile, String dtFile){

	    InputStream in = null;
	    OutputStream out = null;
	    try{
	      File f1 = new File(srFile);
	      File f2 = new File(dtFile);
	      in = new FileInputStream(f1);
	      
	      // An existing destination file is truncated and overwritten.
	      out = new FileOutputStream(f2);
	      
	      byte[] buf = new byte[1024];
	      int len;
	      while ((len = in.read(buf)) > 0){
	        out.write(buf, 0, len);
	      }
	      in.close();
	      out.close();
	    }
	    catch(IOException e){
	      // Errors are printed, and a partly written destination is removed.
	      System.out.println(e.getMessage());  
	      try{
	        if (out != null){ out.close(); new File(dtFile).delete(); }
	        if (in != null) in.close();
	      }
	      catch(IOException e2){
	      }
	    }
	}	
	
	// Downloads a URL into the given directory; an existing file is replaced only if override is set
    public static void downloadFile(String urlFile, String targfileDir, String dwnldFile, boolean override){

		File f = null;
		DataInputStream u_is = null;
		DataOutputStream fileOutStrm = null;
	    try{
	    	// Specify path to save URL file
	    	File targfDir = new File(targfileDir);
	    	if (!(targfDir.exists())){
	    		targfDir.mkdirs();
	    	}

			f = new File(targfDir, dwnldFile);          
			
			// If the file already exists, override switch determines if we will overwrite or just do nothing.
			if (f.exists()){
				// With override set, the old copy is overwritten once the server has answered.
				if (!override){
					// Without override, an existing file is kept and the network is never used.
					return;
				}
			}          

	    	// Only spaces are percent-encoded, so file names with spaces still form a valid URL;
	    	// other reserved characters pass through unchanged.
	    	String urlText = urlFile.replace(" ", "%20");
		    URL u = new URL(urlText);
		    u_is = new DataInputStream(u.openStream());
		    fileOutStrm = new DataOutputStream(
                              new FileOutputStream(f));
		    byte buffer[] = new byte[1024];
		    int length = 0;
		    while((length = u_is.read(buffer))!=-1){
		      fileOutStrm.write(buffer, 0, length);
		    }
		    fileOutStrm.close();
		    fileOutStrm.flush();
		    u_is.close();
	    } catch (IOException e){
	    	System.out.println(e.getMessage());
	    	// A partly written file is removed
	    	try{
	    		if (fileOutStrm != null){ fileOutStrm.close(); f.delete(); }
	    		if (u_is != null) u_is.close();
	    	} catch (IOException e2){
	    	}
	    }
    }
    
    
    // List all files in the media directory selected by the parameter
    public static List<String> ListDir(String dirType){
		File f = null; 
		// Accepted values are "text", "picture", "pictureup" and "video".
		if("text".equals(dirType)){
			f = new File(CntxUtils.CNTX_BASE_DIR + CNTX_TEXT_DIR);
		}
		if("picture".equals(dirType)){
			f = new File(CntxUtils.CNTX_BASE_DIR + CNTX_IMAGE_DIR);
		}
		if("pictureup".equals(dirType)){
			f = new File(CntxUtils.CNTX_BASE_DIR + CNTX_IMAGE_DIR_UP);
		}
		if("video".equals(dirType)){
			f = new File(CntxUtils.CNTX_BASE_DIR + CNTX_VIDEO_DIR);
		}
		
        List<String> fileList = new ArrayList<String>();
		File[] files = (f == null) ? null : f.listFiles();
		fileList.clear();
		if (files == null){
			// An unknown type, or a folder that is missing or can't be read, lists as empty
			return fileList;
		}
		for (File file : files){
			// Entries are full paths, not bare names, in the order listFiles returns them.
			fileList.add(file.getPath());
		}
		return fileList;
    }

}
