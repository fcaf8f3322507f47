/*
 * Runs short B4X programs through the transpiler and compares everything the resulting site logs
 * with the expected text, newlines included, one language area per test. Each call to Projects.run
 * passes declarations (empty in two tests), then the statements, and for the module test further
 * pairs of module name and source. A change in evaluation, formatting or call order therefore
 * shows up as a mismatch.
 */
package com.ab.banano;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Each test builds a project, in debug and in release, and reads what its site logs. */
class BANanoLineTest {
	@Test
	void expressions() throws Exception {
		// Traces: 1 + 2 * 3 - 4 / 2 is 1 + 6 - 2 = 5, and 17 Mod 5 is 2. Doubled quotes in a plain
		// literal give one quote, while quotes and backslashes inside a smart string stay as
		// written. Storing x / 2 = 3.5 in an Int logs 3. IsNumber accepts " 12.5" but not "12a" or
		// "", and Regex.IsMatch is false for "12a" because the whole text must match.
		assertEquals("5\n2\ntrue\n$ \"dollar\"\nx=\"8\" and 14\nC:\\7\\d\ntrue\n3 9 2 3 2 3 4 1024\n3\na\nb\t\"A97 true false false\ntrue\n0 1 0.546 1,234.57 003.10\n3 falsef00\n",
				Projects.run("", "Log(1 + 2 * 3 - 4 / 2)\nLog(17 Mod 5)\nLog(True And Not(False) Or False)\n"
						+ "Log(\"$\" & \" \"\"dollar\"\"\")\nDim x As Int = 7\nLog($\"x=\"${x + 1}\" and ${x * 2}\"$)\n"
						+ "Log($\"C:\\${x}\\d\"$)\n"
						+ "Log((x > 3 And x <= 7) And x <> 8 And x >= 7 And x < 8 And x = 7)\n"
						+ "Log(Abs(-3) & \" \" & Max(2, 9) & \" \" & Min(2, 9) & \" \" & Round(2.5) & \" \" & Floor(2.7) & \" \" & Ceil(2.1) & \" \" & Sqrt(16) & \" \" & Power(2, 10))\n"
						+ "Dim half As Int = x / 2\nLog(half)\n"
						+ "Log(\"a\" & CRLF & \"b\" & TAB & QUOTE & Chr(65) & Asc(\"a\") & \" \" & IsNumber(\" 12.5\") & \" \" & IsNumber(\"12a\") & \" \" & IsNumber(\"\"))\n"
						+ "Dim r As Int = Rnd(1, 3)\nLog(r >= 1 And r < 3 And r = Floor(r))\n"
						+ "Log(Sin(0) & \" \" & Cos(0) & \" \" & Round2(Tan(0.5), 3) & \" \" & NumberFormat(1234.567, 1, 2) & \" \" & NumberFormat2(3.1, 3, 2, 2, False))\n"
						+ "Log(Regex.Split(\"\\s*,\", \"a ,b,c\").Length & \" \" & Regex.IsMatch(\"\\d+\", \"12a\") & Regex.Replace(\"o\", \"foo\", \"0\"))"));
	}

	@Test
	void controlFlow() throws Exception {
		// The first loop runs j = 10, 7, 4, 1, giving big, mid, mid, small, and a Step taken from
		// st = 2 gives k0 and k2. Continue skips the log for n = 2. Select matches "a" from a list
		// of cases, and its nested Select Case then sees n = 3. The #If JavaScript block adds
		// nothing to the log, and the Catch runs because Get is called on a Null map.
		assertEquals("big 10\nmid 7\nmid 4\nsmall 1\nk0\nk2\nn1\nn3\nhalted\na and 3\nother b\nyes\nsign -1\ncaught true\n",
				Projects.run("", "For j = 10 To 1 Step -3\nIf j > 8 Then\nLog(\"big \" & j)\nElse If j > 3 Then\nLog(\"mid \" & j)\n"
						+ "Else\nLog(\"small \" & j)\nEnd If\nNext\nDim st As Int = 2\nFor k = 0 To 3 Step st\nLog(\"k\" & k)\nNext\n"
						+ "Dim n As Int = 0\nDo Until n >= 3\nn = n + 1\nIf n = 2 Then Continue\nLog(\"n\" & n)\nLoop\n"
						+ "Do While True\nExit\nLoop\nLog(\"halted\")\n"
						+ "For Each v As String In Array(\"a\", \"b\")\nSelect v\nCase \"a\", \"z\"\nSelect Case n\nCase 3\nLog(\"a and 3\")\n"
						+ "End Select\nCase Else\nLog(\"other \" & v)\nEnd Select\nNext\n"
						+ "If n = 3 Then Log(\"yes\") Else Log(\"no\")\n#If JavaScript\nvar unused = 1;\n#End If\n"
						+ "Log(\"sign \" & Sign(-5))\nTry\nDim m As Map = Null\nLog(m.Get(\"x\"))\nCatch\nLog(\"caught \" & (LastException.Message.Length > 0))\nEnd Try\nEnd Sub\nSub Sign(v As Int) As Int\nIf v < 0 Then Return -1\nReturn 1"));
	}

	@Test
	void coreTypes() throws Exception {
		// After Trim, IndexOf2("l", 4) skips the l at 2 and 3 and finds 9. The list goes [1],
		// [1,2,3,4], [0,1,2,3,4], [0,1,2,3], [0,10,2,3], hence 10 4 3, and then sorts to
		// [0,2,3,10]. The builder goes ab1, xab1, and Remove(1, 2) drops the a. CreateMap keeps
		// insertion order, so key 1 is j and value 0 is 1.
		assertEquals("11|HELLO WORLD|hello world|World|Hello|4|true|HeLLo WorLd|true|false|e\n7,9,true,true,true,0\n10 4 3\n2 10\npearApple\n0\n1 true false none\nb=2\n2\n0\nxb1 3 j1\n",
				Projects.run("", "Dim s As String = \"  Hello World  \"\ns = s.Trim\n"
						+ "Log(s.Length & \"|\" & s.ToUpperCase & \"|\" & s.ToLowerCase & \"|\" & s.SubString(6) & \"|\" & s.SubString2(0, 5) & \"|\" & s.IndexOf(\"o\") & \"|\" & s.Contains(\"World\") & \"|\" & s.Replace(\"l\", \"L\") & \"|\" & s.StartsWith(\"He\") & \"|\" & s.EndsWith(\"x\") & \"|\" & s.CharAt(1))\n"
						+ "Log(s.LastIndexOf(\"o\") & \",\" & s.IndexOf2(\"l\", 4) & \",\" & s.EqualsIgnoreCase(\"hello WORLD\") & \",\" & (s.CompareTo(\"Hello\") > 0) & \",\" & (\"a\".CompareTo(\"b\") < 0) & \",\" & s.CompareTo(s))\n"
						+ "Dim l As List\nl.Initialize\nl.Add(1)\nl.AddAll(Array(2, 3, 4))\nl.InsertAt(0, 0)\nl.RemoveAt(4)\nl.Set(1, 10)\n"
						+ "Log(l.Get(1) & \" \" & l.Size & \" \" & l.IndexOf(3))\nl.Sort(True)\nLog(l.Get(1) & \" \" & l.Get(3))\n"
						+ "Dim names As List\nnames.Initialize\nnames.AddAll(Array(\"pear\", \"Apple\", \"fig\"))\nnames.Sort(False)\nLog(names.Get(0) & names.Get(2))\nl.Clear\nLog(l.Size)\n"
						+ "Dim m As Map\nm.Initialize\nm.Put(\"a\", 1)\nm.Put(\"b\", 2)\nm.Remove(\"a\")\n"
						+ "Log(m.Size & \" \" & m.ContainsKey(\"b\") & \" \" & m.ContainsKey(\"a\") & \" \" & m.GetDefault(\"z\", \"none\"))\n"
						+ "For Each key As String In m.Keys\nLog(key & \"=\" & m.Get(key))\nNext\nFor Each value As Int In m.Values\nLog(value)\nNext\n"
						+ "m.Clear\nLog(m.Size)\nDim sb As StringBuilder\nsb.Initialize\nsb.Append(\"ab\").Append(1).Insert(0, \"x\").Remove(1, 2)\n"
						+ "Dim cm As Map = CreateMap(\"k\": 1, \"j\": 2)\nLog(sb.ToString & \" \" & sb.Length & \" \" & cm.GetKeyAt(1) & cm.GetValueAt(0))"));
	}

	@Test
	void globalsArraysAndDims() throws Exception {
		// The = 4 in Public A, B sets both names, c1, c2 = 3 likewise sum to 6, and Doubled sees A
		// = 4. Unset cells log 0 for Int and nothing for String, so Board gives 70 and cells gives
		// [x].
		assertEquals("6 7\n9 4 4 8\n6\n0 5\n3 0 70 [x]\n",
				Projects.run("Public A, B As Int = 4\nPrivate Nums(3) As Int\nPrivate Doubled As Int = A * 2\nPrivate Board(3, 3) As Int",
						"Dim arr() As Int = Array As Int(5, 6, 7)\nLog(arr(1) & \" \" & arr(arr.Length - 1))\n"
						+ "Nums(2) = 9\nLog(Nums(2) & \" \" & A & \" \" & B & \" \" & Doubled)\n"
						+ "Dim c1, c2 As Int = 3\nLog(c1 + c2)\nDim grid(2) As Int\ngrid(1) = grid(1) + 5\nLog(grid(0) & \" \" & grid(1))\n"
						+ "Dim cells(2, 3) As String\ncells(1, 2) = \"x\"\nBoard(2, 1) = 7\nLog(Nums.Length & \" \" & Nums(0) & \" \" & Board(2, 1) & Board(0, 0) & \" [\" & cells(1, 2) & cells(0, 0) & \"]\")"));
	}

	@Test
	void modulesClassesAndTypes() throws Exception {
		// The delayed Hello logs last. Bump makes Counter 5 + 1 = 6. Add(11 / 2) takes an Int, so
		// Value becomes 105, and the 105.5 from Total becomes 105 again. Half(7) returns 3.5,
		// which is stored as 3. CallSub on a missing sub logs null.
		assertEquals("Hi Bob\n6\nshared/shared\nrec1\n105\nhello\nhello\nSHARED 3\nHi Altruefalsenull\nhello\n",
				Projects.run("Public Shared As String = \"shared\"\nType Rec(Name As String, Items As List)",
						"CallSubDelayed(Me, \"Hello\")\nLog(Helper.Greet(\"Bob\"))\nHelper.Counter = 5\nHelper.Bump\nLog(Helper.Counter)\nLog(Helper.FromMain)\n"
						+ "Dim r As Rec\nr.Initialize\nr.Name = \"rec\"\nr.Items.Initialize\nr.Items.Add(\"i\")\nLog(r.Name & r.Items.Size)\n"
						+ "Dim c As Counter\nc.Initialize(100)\nc.Add(11 / 2)\nc.Value = c.Total\nLog(c.Value)\nMe.Hello\nHello\n"
						+ "Dim half As Int = Helper.Half(7)\nLog(MainValue.ToUpperCase & \" \" & half)\n"
						+ "Log(CallSub2(Helper, \"Greet\", \"Al\") & SubExists(c, \"Add\") & SubExists(Me, \"Nope\") & CallSub(Me, \"Nope\"))\nEnd Sub\n"
						+ "Sub Hello\nLog(\"hello\")\nEnd Sub\nPublic Sub MainValue As String\nReturn Shared",
						"Helper", "Sub Process_Globals\nPublic Counter As Int\nPrivate Grid(2, 2) As Int\nEnd Sub\nPublic Sub Greet(Name As String) As String\n"
						+ "Return \"Hi \" & Name\nEnd Sub\nPublic Sub Bump\nGrid(1, 1) = Grid(1, 1) + 1\nCounter = Counter + Grid(1, 1)\nEnd Sub\n"
						+ "Public Sub Half(v As Int) As Double\nReturn v / 2\nEnd Sub\n"
						+ "Public Sub FromMain As String\nReturn Main.Shared & \"/\" & Main.MainValue\nEnd Sub\n",
						"Counter", "Sub Class_Globals\nPublic Value As Int\nEnd Sub\nPublic Sub Initialize(Start As Int)\nValue = Start\n"
						+ "End Sub\nPublic Sub Add(n As Int)\nMe.Value = Value + n\nEnd Sub\nPublic Sub Total As Int\nReturn Value + 0.5\nEnd Sub\n"));
	}

	@Test
	void timerTicksItsSubUntilDisabled() throws Exception {
		// The Interval set after Initialize replaces the 10, and the Enabled check keeps the log
		// to one line.
		assertEquals("ticked 3 times at 20\n",
				Projects.run("Private Ticks As Int\nPrivate Ticker As Timer",
						"Ticker.Initialize(\"Ticker\", 10)\nTicker.Interval = 20\nTicker.Enabled = True\nEnd Sub\n"
						+ "Sub Ticker_Tick\nTicks = Ticks + 1\nIf Ticks = 3 And Ticker.Enabled Then\nTicker.Enabled = False\n"
						+ "Log(\"ticked \" & Ticks & \" times at \" & Ticker.Interval)\nEnd If"));
	}
}
