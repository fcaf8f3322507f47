/* BANano service worker: caches the site's files; answers from the network while it is up, from the cache when not */
var CACHE = "%CACHE%";
var FILES = [%FILES%];
var TEST_SERVER = "%SERVER%";

self.addEventListener("install", function(e) {
	e.waitUntil(caches.open(CACHE).then(function(c) { return c.addAll(FILES); }).then(function() { return self.skipWaiting(); }));
});
self.addEventListener("activate", function(e) {
	e.waitUntil(self.clients.claim());
});

/* is the network up: the test server answers, or, with none set, the request itself gets through */
function online() {
	if (TEST_SERVER === "") return Promise.resolve(true);
	return fetch(TEST_SERVER, { mode: "no-cors", cache: "no-store" }).then(function() { return true; }, function() { return false; });
}

function fromCache(request) {
	return caches.open(CACHE).then(function(c) { return c.match(request, { ignoreSearch: true }); }).then(function(r) { return r || Response.error(); });
}

self.addEventListener("fetch", function(e) {
	if (e.request.method !== "GET") return;
	e.respondWith(online().then(function(up) {
		if (!up) return fromCache(e.request);
		return fetch(e.request).then(function(r) {
			if (r.ok) { var copy = r.clone(); caches.open(CACHE).then(function(c) { c.put(e.request, copy); }); }
			return r;
		}, function() { return fromCache(e.request); });
	}));
});
