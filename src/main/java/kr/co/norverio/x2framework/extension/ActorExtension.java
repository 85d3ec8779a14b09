/*
 * Abstract Actor subclass adding no members of its own.
 */
package kr.co.norverio.x2framework.extension;

import kr.co.norverio.x2framework.scenario.Actor;

public abstract class ActorExtension extends Actor
{	
}
