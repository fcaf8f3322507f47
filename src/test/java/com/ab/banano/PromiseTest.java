/*
 * Builds a project whose Ready sub chains BANanoPromise calls with plain and Wait-style handlers,
 * and checks the order of its logs in node. Projects.run builds it in both debug and release and
 * fails when the two logs differ. The errors the build writes must also hold two messages about
 * subs that use Sleep.
 */
package com.ab.banano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class PromiseTest {
	@Test
	void promisesAndWaitFunctionsRunInTheOrderTheCodeGives() throws Exception {
		// "first" comes before "then 49" because the Then and Else handlers run after Ready's own
		// code. "slept" follows them because StepsWait begins with Sleep(20).
		String ready = "Dim result As Int\nDim err As Object\n"
				+ "Dim p As BANanoPromise\np.CallSub(Me, \"Square\", Array(7))\np.Then(result)\nLog(\"then \" & result)\n"
				+ "p.Else(err)\nLog(\"else never\")\np.End\n"
				+ "Dim q As BANanoPromise\nq.CallSub(Maths, \"Fail\", Null)\nq.Else(err)\nLog(\"else ran\")\nq.Finally\nLog(\"finally ran\")\nq.End\n"
				+ "Log(\"first\")\nStepsWait\nLog(\"after steps \" & Maths.SlowWait)\nEnd Sub\n"
				+ "Sub Square(n As Int) As Int\nReturn n * n\nEnd Sub\n"
				+ "Sub StepsWait\nDim result As Int\nDim err As Object\nSleep(20)\nLog(\"slept\")\n"
				+ "Dim r As BANanoPromise\nr.CallSub(Me, \"Square\", Array(3))\nr.ThenWait(result)\nLog(\"waited \" & result)\n"
				+ "r.ElseWait(err)\nLog(\"else never\")\nr.End\n"
				+ "Dim f As BANanoPromise\nf.CallSub(Maths, \"Fail\", Null)\nf.ThenWait(result)\nLog(\"then never\")\nf.ElseWait(err)\nLog(\"caught\")\n"
				+ "f.FinallyWait\nLog(\"finally waited\")\nf.End";
		// Fail calls Size on a Null list, so its promises take the Else path. SlowWait returns a
		// value after Sleep, and Pause ends with Sleep; these are the two subs that the messages
		// checked below name.
		String maths = "Sub Process_Globals\nEnd Sub\nSub Fail As Int\nDim l As List = Null\nReturn l.Size\nEnd Sub\n"
				+ "Sub SlowWait As Int\nSleep(5)\nReturn 5\nEnd Sub\nSub Pause\nSleep(1)\nEnd Sub\n";
		// "after steps 5" comes last because Ready waits for StepsWait's ThenWait, ElseWait and
		// FinallyWait steps before it goes on.
		String log = Projects.errors(() -> assertEquals("first\nthen 49\nelse ran\nfinally ran\nslept\nwaited 9\ncaught\nfinally waited\nafter steps 5\n",
				Projects.run("", ready, "Maths", maths)));
		assertTrue(log.contains("WARNING: The method pause in (MODULE: Maths) uses Wait functions, but doesn't end itself with wait()"), log);
		assertTrue(log.contains("[ERROR] slowwait uses ...Wait() methods and can NOT have a return value!"), log);
	}
}
