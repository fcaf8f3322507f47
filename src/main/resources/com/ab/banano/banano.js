/* BANano runtime helpers that the generated code calls */
function StringBuilder() { this.s = ""; }
StringBuilder.prototype.append = function(v) { this.s += v; return this; };
StringBuilder.prototype.toString = function() { return this.s; };
Object.defineProperty(StringBuilder.prototype, "length", { get: function() { return this.s.length; } });
/* a Timer's state {o: owner, e: tick sub, i: interval, h: handle}: stops it, then starts it when enabled */
function gBANt(t, enabled) {
	if (t.h) { clearInterval(t.h); t.h = null; }
	if (enabled) t.h = setInterval(function() { t.o[t.e](); }, t.i);
}
/* a sub called through a BANanoPromise gets {BANp: true, resolve, reject} as its last argument */
function gBANp(args) {
	var last = args.length > 0 ? args[args.length - 1] : null;
	return (last != null && last.BANp === true) ? last : null;
}
/* -1, 0 or 1 as a comes before, with or after b: strings by text, numbers by value */
function gBANc(a, b) {
	return a < b ? -1 : a > b ? 1 : 0;
}
