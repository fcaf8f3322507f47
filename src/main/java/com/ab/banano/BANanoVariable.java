/*
 * Models one variable being translated to JavaScript: its source name and type, the JavaScript
 * name derived from them, and an optional initial-value line. setB4JName must run before
 * setB4JType, because the type setter may replace the default "_"-prefixed name with one from
 * BANano.GetJSVar. getInitValue chooses a type-based JavaScript default when no initial line is
 * set. Build joins the name and that value into an assignment on either BANano.Self or "this". For
 * types that are not built in, both the naming and the default value depend on the shared
 * BANano.BANanoModules and BANano.BANanoLibraries maps.
 */
package com.ab.banano;

import anywheresoftware.b4a.BA;

import java.util.Map;

@BA.Hide
public class BANanoVariable {

    /**
     * The type stays "string" until setB4JType runs. The switch statements compare it
     * case-sensitively, so only lowercase type names reach the named cases.
     */
    private String b4jType = "string";
    private String jsName = "";
    private String b4jName = "";
    protected boolean IsPrivate = true;
    protected boolean IsArray = false;
    protected boolean IsMethodReturnVariable = false;
    protected BANanoLine InitValue = null;
    /**
     * Holds an extra statement that Build emits after the main assignment. getInitValue fills it
     * for timers.
     */
    public String ExtraVar = "";
    /**
     * getInitValue sets this to false when the type matches no built-in type, module or library.
     */
    public boolean IsValid = true;
    public boolean IsGlobal = false;
    protected boolean IsValues = false;
    protected boolean IsKeys = false;
    protected String EventName = "";
    /**
     * getInitValue sets this to true when the type resolves to a module or library class.
     */
    protected boolean IsClass = false;
    protected boolean IsModule = false;
    protected String GlobalOriginalLine = "";
    protected boolean NeedsDim = true;
    
    protected String OrigProcessType = "";
    protected String ProcessType = "";
    protected String CurrU = "";
    /**
     * This suffix is appended by getJSName but not by getJSNamePure.
     */
    protected String ArrayValue = "";
    /**
     * Holds the output of the most recent Build call.
     */
    protected String PrevBuild = "";
    
    public void setB4JName(String value) {
        // The name is lowercased, so "Count" and "count" map to the same variable. For example,
        // "Count" gives b4jName "count" and the default jsName "_count".
        b4jName = value.toLowerCase();
        jsName = "_" + b4jName;
        
    }
    public void setB4JType(String value, boolean UpdateJS) {
        b4jType = value;
        // In debug mode, or when UpdateJS is false, only the type is stored and the "_"-prefixed
        // name from setB4JName is kept.
        if (BA.debugMode) return;
        if (UpdateJS == false) return;
        // known types and modules/libraries get the shortened JS variable name
        switch (b4jType) {
            case "int":
            case "list":
            case "string":
            case "map":
            case "double":
            case "object":
            case "boolean":
            case "byte":
            case "float":
            case "long":
            case "timer":
            case "bananoevent":
            case "bananowindow":
            case "bananolocation":
            case "bananopromise":
            case "bananourl":
            case "bananonavigator":
            case "bananoconsole":
            case "bananogeoposition":
            case "bananogeolocation":
            case "bananofetch":
            case "bananofetchoptions":
            case "bananofetchresponse":
            case "bananomutationrecord":
            case "bananomutationobserver":
            case "bananoregex":
            case "bananojsongenerator":
            case "bananojsonparser":
            case "bananomqttconnectoptions":
            case "bananomqttclient":
            case "bananojsonquery":
            case "bananoobject":
            case "bananosql":
            case "bananohistory":
            case "bananoscreen":
            case "stringbuilder":
            case "bananoelement":
            case "bananoxmlhttprequest":
            case "bananowebsocket":
                jsName = BANano.GetJSVar(b4jName);
                return;
            // The "banano" and "jfx" types deliberately keep the "_"-prefixed name.
            case "banano":
                return;
            case "jfx":
                return;
            default:
                // The variable's own name is checked here, not its type. A variable named "main"
                // gets the GetJSVar name whatever its type is.
                if (getB4JName().toLowerCase().equals("main")) {
                    jsName = BANano.GetJSVar(b4jName);
                    return;
                }
                // A module match only breaks out of this loop, so the library loop below still
                // runs. A library match sets the same GetJSVar value again. Type names are
                // compared ignoring case in both loops.
                for (Map.Entry<String, BANanoModule> me : BANano.BANanoModules.entrySet()) {
                    if (me.getValue().ModuleName.equalsIgnoreCase(b4jType)) {
                        jsName = BANano.GetJSVar(b4jName);
                        break;
                    }
                }
                for (Map.Entry<String, BANanoModule> me : BANano.BANanoLibraries.entrySet()) {
                    if (me.getValue().ModuleName.equalsIgnoreCase(b4jType)) {
                        jsName = BANano.GetJSVar(b4jName);
                        return;
                    }
                }
                return;
        }
        
    }
    public String getB4JType() {
        return b4jType;
    }
    public String getJSName() {
        
        
        // For array element access, ArrayValue is appended to the name. When ArrayValue is empty,
        // the result is the plain name.
        return this.jsName + ArrayValue;
    }
    public String getJSNamePure() {
        return this.jsName;
    }
    public String getB4JName() {
        return this.b4jName;
    }
    public String ToString() {
        StringBuilder sb = new StringBuilder();
        // Return-value entries have no meaningful name, so only their type information is printed.
        if (IsMethodReturnVariable)
            sb.append("   B4JTYPE: " + b4jType + ", IsArray: " + IsArray + ", InitValue: " + getInitValue("")  + "\n");
        else
            sb.append("   B4JName: " + b4jName + ", JSName: " + jsName + " ,ISPRIVATE: " + IsPrivate + ",B4JTYPE: " + b4jType + ", IsArray: " + IsArray + ", InitValue: " + getInitValue("") + "\n");
        return sb.toString();
    }
    public void setInitValue(BANanoLine line) {
        // Stores the clone that the line returns rather than the caller's own line object.
        InitValue = line.Clone();
        
    }
    /**
     * The usedBy argument plays no part in the result.
     */
    public String getInitValue(String usedBy) {
        if (InitValue == null) {
            // Arrays default to an empty JavaScript array whatever their element type is.
            if (this.IsArray)
                return "[]";
            switch (b4jType) {
                case "int": return "0";
                case "list": return "[]";
                case "banano": return "{}";
                case "string": return "\"\"";
                case "map": return "{}";
                case "double": return "0";
                case "object": return "{}";
                case "boolean": return "false";
                case "byte": return "0";
                case "float": return "0";
                case "long": return "0";
                case "bananowindow":
                    return "window";
                case "bananolocation":
                    return "window.location";
                case "bananopromise":
                    return "null";
                case "bananourl":
                    return "null";
                case "bananonavigator":
                    return "window.navigator";
                case "bananoconsole":
                    return "window.console";
                case "bananogeoposition":
                    return "{}";
                case "bananogeolocation":
                    return "window.navigator.geolocation";
                case "bananofetch":
                    return "{}";
                case "bananofetchoptions":
                    return "{}";
                case "bananofetchresponse":
                    return "{}";
                case "bananomutationobserver":
                    return "null";
                case "bananomutationrecord":
                    return "null";
                case "bananoregex":
                    return "null";
                case "bananojsongenerator":
                    return "{}";
                case "bananojsonparser":
                    return "{}";
                case "bananomqttconnectoptions":
                    return "{}";
                case "bananomqttclient":
                    return "null";
                case "bananojsonquery":
                    return "null";
                case "bananoobject":
                    return "null";
                case "bananoevent":
                    return "null";
                case "jfx":
                    return "null";
                case "timer":
                    // As a side effect, a timer also fills ExtraVar. For example, jsName "_t1"
                    // produces ExtraVar "__t1={}", which Build then emits as a separate statement.
                    ExtraVar = "_" + jsName + "={}";
                    return "null";
                case "bananosql":
                    return "null";
                case "bananohistory":
                    return "window.history";
                case "bananoscreen":
                    return "window.screen";
                case "stringbuilder":
                    return "new StringBuilder()";
                case "bananoelement":
                    return "null";
                case "bananoxmlhttprequest":
                    return "null";
                case "bananowebsocket":
                    return "null";
                default:
                    if (getB4JName().toLowerCase().equals("main")) {
                        // Here the value depends on the program-wide BANano.b4jName, not on this
                        // variable's name.
                        return "_banano_" + BANano.b4jName.toLowerCase();
                    }
                    for (Map.Entry<String, BANanoModule> me : BANano.BANanoModules.entrySet()) {
                        if (me.getValue().ModuleName.equalsIgnoreCase(b4jType)) {
                            IsClass = true;
                            // The returned text begins with a space, for example " new
                            // banano_<libname>_<type>()" after "=". IsClass is set before
                            // returning, so calling this method changes state.
                            return " new banano_" + me.getValue().LibName() + "_" + b4jType.toLowerCase() + "()";
                        }
                    }
                    for (Map.Entry<String, BANanoModule> me : BANano.BANanoLibraries.entrySet()) {
                        if (me.getValue().ModuleName.equalsIgnoreCase(b4jType)) {
                            IsClass = true;
                            return " new banano_" + me.getValue().LibName() + "_" + b4jType.toLowerCase() + "()";
                        }
                    }
                    // Unknown types mark the variable invalid and return a JavaScript comment.
                    // Build checks for that leading comment marker.
                    IsValid = false;
                    return "/* NOT SUPPORTED */";
            }
        }
        // When an initial line is set, its JS field is refreshed through ProcessLine on every call
        // before Build renders it.
        InitValue.JS = InitValue.ProcessLine("", "", false);
        return InitValue.Build();
    }
    
    public BANanoVariable Clone() {
        BANanoVariable c = new BANanoVariable();
        // Every field is copied one by one. The InitValue line is cloned instead of shared, but
        // only when it is set.
        c.b4jType = this.b4jType;
        c.jsName = this.jsName;
        c.b4jName = this.b4jName;
        c.IsPrivate = this.IsPrivate;
        c.IsArray = this.IsArray;
        c.IsMethodReturnVariable = this.IsMethodReturnVariable;
        if (this.InitValue != null)
            c.InitValue = this.InitValue.Clone();
        c.ExtraVar = this.ExtraVar;    
        c.IsValid = this.IsValid;
        c.IsGlobal = this.IsGlobal;
        c.IsValues = this.IsValues;
        c.IsKeys = this.IsKeys;
        c.EventName = this.EventName;
        c.IsClass = this.IsClass;
        c.IsModule = this.IsModule;
        c.GlobalOriginalLine = this.GlobalOriginalLine;
        c.NeedsDim = this.NeedsDim;
        c.ProcessType = this.ProcessType;
        c.OrigProcessType = this.OrigProcessType;
        c.CurrU = this.CurrU;
        c.ArrayValue = this.ArrayValue;
        c.PrevBuild = this.PrevBuild;
        return c;
    }   
    /**
     * The IsClass parameter hides the field of the same name, so the caller's argument, not the
     * field, chooses the prefix. For example, an int "_count" with IsClass false renders as
     * "this._count=0;".
     */
    public String Build(boolean IsClass) {
        StringBuilder sb = new StringBuilder();
        String val = "";
        // This must run before the ExtraVar checks below, because for timers getInitValue is what
        // fills ExtraVar.
        String init = this.getInitValue("");
        if (init.startsWith("//") || init.startsWith("/*")) {
            val = "; " + init;
        } else {
            val = "=" + init + ";";
        }
        String opt_newline = "";
        // The newline is added only in debug mode, so in normal mode the statements run together
        // on one line.
        if (BA.debugMode)
            opt_newline = "\n";
        if (IsClass) {
            
            // For classes, the field is set through the BANano.Self prefix instead of "this.".
            sb.append(BANano.Self + "." + this.jsName + val + opt_newline);
            if (ExtraVar.equals("") == false) {
                sb.append(BANano.Self + "." + this.ExtraVar + ";" + opt_newline);
            }                        
        } else {
            sb.append("this." + this.jsName + val + opt_newline);
            if (ExtraVar.equals("") == false) {
                sb.append("this." + this.ExtraVar + ";" + opt_newline);
            }            
        }
        // The same text that is returned is kept in PrevBuild.
        PrevBuild = sb.toString();
        return sb.toString();
    }

}
