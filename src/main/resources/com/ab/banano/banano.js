/* BANano runtime helpers that the generated code calls */
function StringBuilder() { this.s = ""; }
StringBuilder.prototype.append = function(v) { this.s += v; return this; };
StringBuilder.prototype.toString = function() { return this.s; };
StringBuilder.prototype.insert = function(i, v) { this.s = this.s.substring(0, i) + v + this.s.substring(i); return this; };
StringBuilder.prototype.remove = function(b, e) { this.s = this.s.substring(0, b) + this.s.substring(e); return this; };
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
/* CallSub: the sub of object o named n (any case) called with the arguments a, or null when o has none */
function gBANs(o, n, a) {
	return gBANe(o, n) ? o[n.toLowerCase()].apply(o, a) : null;
}
/* SubExists: whether object o has a sub named n */
function gBANe(o, n) {
	return o != null && Object.prototype.hasOwnProperty.call(o, n.toLowerCase()) && typeof o[n.toLowerCase()] === "function";
}
/* NumberFormat2: n with at least i integer digits, f fraction digits at most, m at least, grouped by thousands when g */
function gBANn(n, i, f, m, g) {
	return Number(n).toLocaleString("en-US", { minimumIntegerDigits: Math.max(i, 1), maximumFractionDigits: f, minimumFractionDigits: m, useGrouping: g });
}
