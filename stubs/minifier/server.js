// Stand-in for the online JS and CSS minifiers that MinifyOnline calls: a server on loopback that
// takes a POST with the text in the form field "input" and answers with the minified text.
// POST /js hands the work to terser, POST /css to clean-css. Port: the first argument (default 8787).
const http = require('http');
const { minify } = require('terser');
const CleanCSS = require('clean-css');

const port = Number(process.argv[2] || 8787);

async function minified(path, input) {
	if (path === '/js') {
		return (await minify(input)).code;
	}
	if (path === '/css') {
		const out = new CleanCSS().minify(input);
		if (out.errors.length > 0) {
			throw new Error(out.errors.join('\n'));
		}
		return out.styles;
	}
	return null;
}

http.createServer((req, res) => {
	let body = '';
	req.setEncoding('utf8');
	req.on('data', (chunk) => { body += chunk; });
	req.on('end', async () => {
		try {
			const input = new URLSearchParams(body).get('input');
			const out = req.method === 'POST' && input !== null ? await minified(req.url, input) : null;
			if (out === null) {
				res.writeHead(404, { 'Content-Type': 'text/plain' });
				res.end('POST the text in the form field "input" to /js or /css');
				return;
			}
			res.writeHead(200, { 'Content-Type': 'text/plain; charset=utf-8' });
			res.end(out);
		} catch (e) {
			res.writeHead(400, { 'Content-Type': 'text/plain' });
			res.end(String(e.message || e));
		}
	});
}).listen(port, '127.0.0.1', () => console.log('minifier listening on 127.0.0.1:' + port));
