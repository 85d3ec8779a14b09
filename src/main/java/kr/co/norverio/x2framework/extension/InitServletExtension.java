/*
 * Init hook given the ServletConfig; a failure stops later hooks.
 */
package kr.co.norverio.x2framework.extension;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public interface InitServletExtension
{
	void init(ServletConfig config) throws ServletException;
}
