/*
 * Termination hook; its errors are logged and later hooks still run.
 */
package kr.co.norverio.x2framework.extension;

public interface TermAppExtension
{
	void destroy();
}
