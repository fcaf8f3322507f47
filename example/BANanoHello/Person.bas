B4J=true
Group=Default Group
ModulesStructureVersion=1
Type=Class
Version=9.8
@EndOfDesignText@
Sub Class_Globals
	Private mName As String
	Private mAge As Int
End Sub

Public Sub Initialize(Name As String, Age As Int)
	mName = Name
	mAge = Age
End Sub

' a short description of the person
Public Sub Describe As String
	Dim kind As String = "adult"
	If mAge < 18 Then kind = "child"
	Return mName & " (" & mAge & ", " & kind & ")"
End Sub
