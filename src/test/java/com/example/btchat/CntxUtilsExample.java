/*
 * Runs each CntxUtils job end to end and prints folder listings between steps. First it points the
 * three server URLs at the chosen host, then downloads each listed file into its type's folder and
 * copies the downloaded pictures into the upload folder. Next it deletes by the first text name
 * and finally clears download storage. The URLs must be rewritten before the download loop builds
 * "url + name", and the picture names are gathered during that loop for the copy step.
 */
package com.example.btchat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Example: runs each job of CntxUtils on the files given by -Dfiles (type/name, comma separated)
 * against the media server given by -Dserver, e.g. the stand-in stubs/media-server.
 * Robolectric stands in for the phone; see the README for the command. */
@RunWith(RobolectricTestRunner.class)
public class CntxUtilsExample {
	
	/**
	 * Type keys that listAll passes to ListDir, in print order.
	 */
	private static final String[] DIR_TYPES = {"text", "picture", "pictureup", "video"};
	
	@Test
	public void run(){
		// Point the server folders at this machine's server in place of the app's
		String server = System.getProperty("server", "http://127.0.0.1:8000");
		// These are static fields, so the rewrite holds for the rest of the JVM, and replace
		// leaves a URL as it is if it lacks the host text.
		CntxUtils.CNTX_SERVER_VIDEO_URL = CntxUtils.CNTX_SERVER_VIDEO_URL.replace("http://media-server.example", server);
		CntxUtils.CNTX_SERVER_IMAGE_URL = CntxUtils.CNTX_SERVER_IMAGE_URL.replace("http://media-server.example", server);
		CntxUtils.CNTX_SERVER_TEXT_URL = CntxUtils.CNTX_SERVER_TEXT_URL.replace("http://media-server.example", server);
		System.out.println("Media storage: " + CntxUtils.CNTX_BASE_DIR);
		
		// Download each file into the folder of its media type
		String[] files = System.getProperty("files", "text/note one.txt,picture/a.png,video/clip.mp4").split(",");
		String firstText = null;
		List<String> pictures = new ArrayList<String>();
		for (String file : files){
			// An entry without '/' makes indexOf give -1, and substring(0, -1) throws. For
			// "picture/a.png", the type is "picture" and the name is "a.png".
			String type = file.substring(0, file.indexOf('/'));
			String name = file.substring(file.indexOf('/') + 1);
			// Text is the default, so any type other than picture or video, including an unknown
			// one, goes to the text server and folder.
			String url = CntxUtils.CNTX_SERVER_TEXT_URL;
			String dir = CntxUtils.CNTX_BASE_DIR + CntxUtils.CNTX_TEXT_DIR;
			if("picture".equals(type)){
				url = CntxUtils.CNTX_SERVER_IMAGE_URL;
				dir = CntxUtils.CNTX_BASE_DIR + CntxUtils.CNTX_IMAGE_DIR;
				pictures.add(name);
			}
			if("video".equals(type)){
				url = CntxUtils.CNTX_SERVER_VIDEO_URL;
				dir = CntxUtils.CNTX_BASE_DIR + CntxUtils.CNTX_VIDEO_DIR;
			}
			if("text".equals(type) && firstText == null){
				firstText = name;
			}
			System.out.println("Download " + url + name);
			// With false, an already present file is kept and no request is sent, as CntxUtilsTest
			// checks, so reruns skip those files.
			CntxUtils.downloadFile(url + name, dir, name, false);
		}
		listAll();
		
		// Copy each picture into the upload folder
		for (String name : pictures){
			String src = CntxUtils.buildFullImageFilePath(name);
			String dst = CntxUtils.buildFullImageUpFilePath(name);
			System.out.println("Copy " + src + " to " + dst);
			CntxUtils.copyFile(src, dst);
		}
		System.out.println("pictureup: " + CntxUtils.ListDir("pictureup"));
		
		if (firstText != null){
			System.out.println("Delete " + firstText);
			// The tests show that "one" also removes one-more.txt, so other text files sharing
			// this name's start can go too.
			CntxUtils.deleteSpecificFiles(CntxUtils.CNTX_BASE_DIR + CntxUtils.CNTX_TEXT_DIR, firstText);
			System.out.println("text: " + CntxUtils.ListDir("text"));
		}
		
		System.out.println("Clear download storage");
		// Only the download folders are emptied; pictureup keeps the copies, so the last listing
		// still shows them.
		CntxUtils.clearDownloadStorage();
		listAll();
	}
	
	private static void listAll(){
		for (String dirType : DIR_TYPES){
			System.out.println(dirType + ": " + CntxUtils.ListDir(dirType));
		}
	}
}
