package kr.co.norverio.x2framework.scenario;

import java.io.IOException;
import java.util.ArrayList;

import kr.co.norverio.x2framework.util.Log;

/**
 * Scenario List.
 * 
 * @param E Scenario Class
 */
public class ScenarioList<E> extends ArrayList<Scenario> {

	private static final long serialVersionUID = 6353278461413581158L;
	
    /**
     * 기존의 등록된 Scenario가 없으면 생성
     * 파일이 수정되면 파일을 다시 읽어들인다.
     * 
     * @param scenarioName 시나리오 파일명
     * @return Scenario scenario
     */
    public Scenario getScenario(String scenarioName) {
		try {
			for (int i = 0; i < size(); i++) {
				Scenario scenario = get(i);
				if (scenario.getFileName().equals(scenarioName)) {
					scenario.checkUpdateAndLoad();
					return scenario;					
				}
			}
			
			Scenario scenarioTemp = new Scenario(scenarioName);
			add(scenarioTemp);
			return scenarioTemp;
		} catch (IOException ioe) {
			Log.debug(ioe.getMessage());
		}
		return  null;
	}	
}
