/*
 * Caches classes loaded through ReloadableClassLoader, keyed by class name, together with the time
 * each was loaded. On each lookup, getRelodable asks isClassModified whether the matching .class
 * file under any reloadable classpath entry is newer than that load time. If it is, a freshly
 * built URLClassLoader loads the class again and replaces both cache entries; otherwise the cached
 * Class is returned.
 */
package kr.co.norverio.x2framework.loader;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;

import kr.co.norverio.x2framework.util.Log;

public class ReloadableFactory {

	private Hashtable<String, Class<?>> classes = null;
	private Hashtable<String, Long> dates = null;
	private static ReloadableFactory instance = new ReloadableFactory();
	
	public static ReloadableFactory getInstance(){
		return instance;
	}
	
	private ReloadableFactory(){
		classes = new Hashtable<String, Class<?>>();
		dates = new Hashtable<String, Long>();
	}
	
	public Class<?> getRelodable(String className) throws ClassNotFoundException{
		
		Class<?> relodableClass = null; 
		
		// The assignment keeps the cached class so the check below can log the reload.
		if( (relodableClass = classes.get(className)) != null ){
			if(!isClassModified(className)){
				return relodableClass;
			}
		}
		
		if(relodableClass != null){
			Log.info(className + " is modified after loading ... reloading...");
		}
		
		// getDefaultClassLoader builds a new URLClassLoader on every call, so the reload does not
		// reuse the class already held by the previous loader.
		ClassLoader cl = ReloadableClassLoader.getInstance().getDefaultClassLoader();
		relodableClass = cl.loadClass(className);

		classes.put(className, relodableClass);
		// The load time, not the file time, is stored, so a later file change compares against
		// this moment.
		dates.put(className, System.currentTimeMillis());
		
		Log.info("ReloadableFactory:getRelodable " + className + " is loaded");		
		
		return relodableClass;
		
	}
	
	/**
	 * @param className
	 * @return true if the class file is newer than the time it was loaded
	 */
	protected synchronized boolean isClassModified(String className) {
        
		Long loading = dates.get(className);
		long modified = getLastModified(classNameToPath(className));

		// A return of 0 means no non-empty file was found on any reloadable path, so the cached
		// class is kept.
		if (modified == 0)
			return (false);
		else if (loading == null)
			return (true);
		else if (modified > loading)
			return (true);
		else
			return (false);
	}

	/**
	 * loop all relodable classpath
	 * @param path
	 * @return
	 */
	protected long getLastModified(String path) {
		
		long modifiedTime = 0;
		
		if ((modifiedTime == 0)) {
			
			List<String> relodableClasspath = ReloadableClassLoader.getInstance().getRelodableClasspath();
			
			// The first entry that yields a non-zero time wins, so earlier classpath entries
			// shadow later ones.
			for(int i = 0; i < relodableClasspath.size(); i++){
				try{
					modifiedTime = getLastModifiedInternal(relodableClasspath.get(i) + path);
					if( modifiedTime  != 0 ) break;
				}catch(Exception e) {
					Log.exception(e);
				} 
			}
		}
		
		return modifiedTime;
	}	
	
	public long getLastModifiedInternal(String path) {
		
		File file = new File(path);
		
		// File.length is 0 for a missing file as well as an empty one, and both count as not
		// found.
		if( file.length() == 0 ){
			return 0;
		
		}else{
			return file.lastModified();
		}
	}	
	
	public long getLastModifiedInternalURL(String path) {
		
		File file = new File(path);
		long modified = 0;
		try {
			URL classURL = file.toURL();
			URLConnection conn = classURL.openConnection();
			
			// A content length of -1 means the length is unknown, and the time is then left at 0.
			if( conn.getContentLength() != -1 ) {
				modified = conn.getLastModified(); 
				Log.info(classURL + "'s length is " + conn.getContentLength() + " and time is " + modified );
				// Reading the length opened the file, so the stream is closed again.
				if(file.exists()) conn.getInputStream().close();
			}
		} catch (Exception e) {
			e.printStackTrace();				
		}
		
		return modified;
	}
	
	protected String classNameToPath(String className){
		// Example: "a.b.C" becomes "/a/b/C.class" on Unix, appended directly to each classpath
		// entry.
		return File.separatorChar + className.replace('.', File.separatorChar) + ".class";
	}	

}
