/*
 * Init hook called by executeInitAppExtension; any failure stops remaining initializations.
 */
package kr.co.norverio.x2framework.extension;

import kr.co.norverio.x2framework.processor.X2Exception;

public interface InitProcessorExtension
{
	void init() throws X2Exception;
}
