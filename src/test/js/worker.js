// Opens a site built with UseServiceWorker in Chromium, served from localhost, then again with
// its server stopped; a test server counts the worker's requests. Prints the result as JSON.
// Usage: node worker.js SITE_DIR SITE_PORT TEST_PORT
const { chromium } = require('playwright-core');
const http = require('http');
const fs = require('fs');
const path = require('path');
const [dir, sitePort, testPort] = process.argv.slice(2);
const sleep = (ms) => new Promise((r) => setTimeout(r, ms));
const types = { '.html': 'text/html', '.js': 'text/javascript', '.css': 'text/css' };

(async () => {
	const site = http.createServer((req, res) => {
		const file = path.join(dir, req.url === '/' ? 'index.html' : decodeURIComponent(req.url.split('?')[0]));
		fs.readFile(file, (err, data) => {
			res.writeHead(err ? 404 : 200, { 'Content-Type': types[path.extname(file)] || 'text/plain' });
			res.end(err ? '' : data);
		});
	}).listen(sitePort, '127.0.0.1');
	let pings = 0;
	const test = http.createServer((req, res) => { pings++; res.end('up'); }).listen(testPort, '127.0.0.1');
	const browser = await chromium.launch({ executablePath: '/usr/bin/chromium', args: ['--no-sandbox', '--disable-gpu',
		'--disable-quic', '--no-first-run', '--disable-background-networking', '--disable-component-update', '--disable-sync'] });
	try {
		const page = await browser.newPage();
		const logs = [];
		page.on('console', (m) => m.type() === 'log' && logs.push(m.text()));
		await page.goto('http://127.0.0.1:' + sitePort + '/');
		await page.evaluate(() => navigator.serviceWorker.ready.then(() => true));
		logs.length = 0;
		await page.reload();
		await sleep(300);
		const controlled = await page.evaluate(() => navigator.serviceWorker.controller !== null);
		const online = logs.splice(0);
		site.closeAllConnections();
		await new Promise((r) => site.close(r));
		await page.reload();
		await sleep(300);
		console.log(JSON.stringify({ controlled, online, offline: logs.splice(0), pings }));
	} finally {
		await browser.close();
		test.close();
	}
})().catch((e) => { console.error(e); process.exit(1); });
