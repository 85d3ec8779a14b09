package kr.co.norverio.x2framework.scenario;

import java.lang.reflect.Method;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.loader.ReloadableFactory;
import kr.co.norverio.x2framework.util.Log;

/**
 * Manager Factory that create the Business Manage.
 * 
 */

public class ManagerFactory {

	/**
	 * instance for the ReloadableFactory..
	 */
	private static ReloadableFactory reloadablefactory = ReloadableFactory.getInstance();

	/**
	 * static variable unique instance of ManagerFactory
	 */
	private static ManagerFactory instance = null;
	
	/**
	 * If true, manager classes are loaded through the ReloadableFactory (hot deployment).
	 */
	private boolean hotDeployEnabeld = true;

	/**
	 * return the single instance of ManagerFactory.
	 * @return the single instance of ManagerFactory.
	 */
	public static ManagerFactory getInstance() {
		if (instance == null) {
			instance = new ManagerFactory();
		}
		return instance;
	}

	/**
	 * Private constructor that prevent the generation of the instance.
	 */
	private ManagerFactory() {
		hotDeployEnabeld = AppConfig.getInstance().getHotDeployConfig().isEnabled();
		Log.info("ManagerFactory: hotDeployEnabeld is " + hotDeployEnabeld);
	}

	/**
	 * method that create the Business Manage instance.
	 * @param managerName Manager Name.
	 * @return Business Manage instance.
     * @throws Exception x2exception
	 */
    public Object getManager(String managerName) throws Exception {
		Class<?> managerClass = null;
		Method getInstance;
		Object managerObject = null;		

		try {

			/*
					hot deploy 가 설정된 경우 ReloadableFactory 를 통해 클래스를 가져오고,
					아니면 Class.forName 으로 로딩한다.
			 */
			if (hotDeployEnabeld)
				managerClass = reloadablefactory.getRelodable(managerName);
			else
				managerClass = Class.forName(managerName);

			/*
				자신의 Singleton Patten으로 설계되어 있다면 getInstance를 사용하여
				인스턴스를 가져오지만 아니면 일반적인 생성자 메소드를 통해 생성하게 된다.
			 */
			try {
				getInstance = managerClass.getMethod("getInstance");
				managerObject = getInstance.invoke(null);
			} catch (NoSuchMethodException nsme) {
				Log.error("ManagerFactory:getManager " + managerClass.getName()
						+ " has not method getInstance");
				managerObject = managerClass.newInstance();
			}
		} catch (Exception e) {
			Log.info("Can't create manager instance: " + managerName);
            Log.exception(e);
            throw e;
		}

		return managerObject;
	}

}
