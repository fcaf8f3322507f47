/*
 * Extends AbsObjectWrapper and declares the promise handler methods, some also in a Wait form, for
 * use from B4J code. Every method body is empty, so a call from Java has no effect.
 */
package com.ab.banano;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;

@BA.Author("Sam Placeholder")
@BA.ShortName("BANanoPromise")
public class BANanoPromise extends AbsObjectWrapper <Object>{
	//users use these methods:
	public void Then(final Object returnValue) {
		
	}
	public void Else(final Object returnValue) {
		
	}
	public void Finally() {
		
	}
	
	public void ThenWait (final Object returnValue) {
		
	}
	
	public void ElseWait (final Object returnValue) {
		
	}
	
	public void FinallyWait() {
		
	}
	
	public void End() {
		
	}
	
	public void CallSub(final Object module, final String methodName, final List params) {
		
	}
	
}
