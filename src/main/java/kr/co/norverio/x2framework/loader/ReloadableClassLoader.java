package kr.co.norverio.x2framework.loader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.util.Log;

/**
 * Singleton holding a URLClassLoader over the hot-deploy classpaths followed by the JVM classpath.
 */
public class ReloadableClassLoader {

	private ClassLoader defaultClassLoader;
	private URL URLClasspath[] = null;
	private static ReloadableClassLoader instance = null;
	
	/**
	 * Created on first call and reused after that.
	 */
	public static synchronized ReloadableClassLoader getInstance() {
		if(instance == null){
			instance = new ReloadableClassLoader();
		}
		return instance;
	}
	
	private ReloadableClassLoader(){
		//시스템 classpath를 리로딩되는 클래스보다 나중에 참조하도록 설정한다. 
		setURLClasspath(getSystemClasspath(), getRelodableClasspath());
		buildClassLoader();
	}
	
	/**
	 * Builds a new loader on every call, so a reloadable class is read again from disk.
	 * URLClassLoader asks its parent first, so a class the parent can load is never re-read from
	 * these paths.
	 */
	public ClassLoader getDefaultClassLoader() {
		
		buildClassLoader();
		return defaultClassLoader;
	}
	
	public void buildClassLoader() {
		
		
		//This code will always be executed with ProtectionDomain has all permissions and AccessController 
		//will not check this subsequent calling methods, which is classes methods 
		AccessController.doPrivileged(
			new PrivilegedAction<Object>() {
				public Object run() {

					// The anonymous class shares this class's loader, so the parent is the loader
					// that loaded the framework.
					ClassLoader parent = getClass().getClassLoader();
					defaultClassLoader = new URLClassLoader(URLClasspath, parent);
					return null;
				}
			}
		);
	}	
	
	public List<String> getRelodableClasspath(){
		return AppConfig.getInstance().getHotDeployConfig().getClasspaths();
	}
	
	
	
	private void setURLClasspath(List<String> systemClasspath, List<String> relodableClasspath){
		
		List<String> paths = new ArrayList<String>();
		// Reloadable entries go first so they come before system entries within this loader's own
		// search.
		paths.addAll(relodableClasspath);
		paths.addAll(systemClasspath);
		
       	// One slot per path; a path that fails conversion leaves its slot null.
       	URLClasspath = new URL[paths.size()];
        
        for(int i = 0; i < URLClasspath.length; i++) {
        	try {
        		File dir = new File(paths.get(i));
        		URLClasspath[i] = dir.toURL();
        		Log.info(i + "th " + paths.get(i));
        	} catch (MalformedURLException e) {
        		// this code won't be executed in normally 
        		Log.exception(e);
        	}
        }
	}
	
	/**
	 * return System classpath 
	 * relative path 일 경우 엔진 시작 path 가 적용되는 이슈가 있다. 
	 */
	private List<String> getSystemClasspath(){
	    
        // Falls back to "." when the property is unset.
        String classPathString = System.getProperty("java.class.path", ".");
        List<String> systemClasspath = new ArrayList<String>();

        while(classPathString != null) {
            int idx = classPathString.indexOf(File.pathSeparator);
            // Splits "a:b:" into [a, b]; the empty tail is dropped, and so is an empty entry, so
            // "a::b" gives [a, b] too.
            if(idx == 0) {
                classPathString = classPathString.substring(1);
            }else if(idx > 0 ) {
                systemClasspath.add(classPathString.substring(0, idx));
                classPathString = classPathString.substring(idx + 1);
            }else{
                if( classPathString.length() > 0 ) {
                    systemClasspath.add(classPathString);
                    classPathString = null;
                }else
                	classPathString = null;
            }
        }
        
        return systemClasspath;
	}	
	
	
}
