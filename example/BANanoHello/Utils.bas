B4J=true
Group=Default Group
ModulesStructureVersion=1
Type=StaticCode
Version=9.8
@EndOfDesignText@
Sub Process_Globals
End Sub

Public Sub SumTo(n As Int) As Int
	Dim total As Int
	For i = 1 To n
		total = total + i
	Next
	Return total
End Sub

Public Sub IsPrime(n As Int) As Boolean
	If n < 2 Then Return False
	Dim d As Int = 2
	Do While d * d <= n
		If n Mod d = 0 Then Return False
		d = d + 1
	Loop
	Return True
End Sub
