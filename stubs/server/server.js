// Replaces the Elsalor backend for runs and tests here: HTTP server (API under /api, media under
// /uploads, update manifest and APK under /downloads) plus Socket.IO at /socket.io. In memory only.
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const S = require('./state');

const PORT = Number(process.env.PORT || 8787);
const HOST = process.env.HOST || '127.0.0.1';
const API_PREFIX = process.env.API_PREFIX || '/api';
const MAX_UPLOAD = 262144000;

// ---- router ----
const routes = [];
function route(method, pattern, handler, opts = {}) {
  const keys = [];
  const re = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]+)'; }) + '/?$');
  routes.push({ method, re, keys, handler, auth: opts.auth !== false, raw: !!opts.raw });
}

function send(res, status, body, headers = {}) {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': Buffer.isBuffer(body) ? 'application/octet-stream' : 'application/json; charset=utf-8',
    'Content-Length': data.length, ...headers });
  res.end(data);
}

function readBody(req, limit) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > limit) { reject(new S.HttpError(413, 'File is too large')); req.destroy(); return; }
      chunks.push(c);
    });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

const bearer = (req) => {
  const h = req.headers.authorization || '';
  return h.startsWith('Bearer ') ? h.slice(7).trim() : null;
};

// Serves stored bytes with Range support (ExoPlayer, resumable downloads).
function serveBytes(req, res, data, mime, extra = {}) {
  const headers = { 'Content-Type': mime || 'application/octet-stream', 'Accept-Ranges': 'bytes', ...extra };
  const m = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (m && (m[1] || m[2])) {
    let start = m[1] ? Number(m[1]) : Math.max(0, data.length - Number(m[2]));
    let end = m[1] && m[2] ? Math.min(Number(m[2]), data.length - 1) : data.length - 1;
    if (start >= data.length || start > end) {
      res.writeHead(416, { 'Content-Range': `bytes */${data.length}` });
      return res.end();
    }
    res.writeHead(206, { ...headers, 'Content-Range': `bytes ${start}-${end}/${data.length}`, 'Content-Length': end - start + 1 });
    return res.end(req.method === 'HEAD' ? undefined : data.subarray(start, end + 1));
  }
  res.writeHead(200, { ...headers, 'Content-Length': data.length });
  res.end(req.method === 'HEAD' ? undefined : data);
}

// ---- update manifest and APK ----
const apkBytes = process.env.APK_FILE ? fs.readFileSync(process.env.APK_FILE) : crypto.randomBytes(256 * 1024);
const apkName = process.env.APK_NAME || 'elsalor.apk';
function manifest(req) {
  const origin = process.env.PUBLIC_ORIGIN || `http://${req.headers.host || `${HOST}:${PORT}`}`;
  return {
    versionCode: Number(process.env.UPDATE_VERSION_CODE || 1), versionName: process.env.UPDATE_VERSION_NAME || '1.0.0',
    apkUrl: `${origin}/downloads/${apkName}`, apkSha256: crypto.createHash('sha256').update(apkBytes).digest('hex'),
    apkSize: apkBytes.length, minSupportedVersionCode: Number(process.env.UPDATE_MIN_VERSION_CODE || 0),
    mandatory: process.env.UPDATE_MANDATORY === 'true', releaseNotes: process.env.UPDATE_NOTES || '',
    releaseDate: process.env.UPDATE_DATE || S.iso(startedAt).slice(0, 10),
  };
}
const startedAt = Date.now();

async function handle(req, res) {
  const url = new URL(req.url, 'http://local');
  const path = url.pathname;
  if (path === '/downloads/version.json') return send(res, 200, manifest(req));
  if (path === '/downloads/' + apkName) return serveBytes(req, res, apkBytes, 'application/vnd.android.package-archive');
  const up = /^\/uploads\/([^/]+)(\/.*)?$/.exec(path);
  if (up && (req.method === 'GET' || req.method === 'HEAD')) {
    const file = S.db.uploads.get(up[1]);
    if (!file) return send(res, 404, { error: 'Not found' });
    return serveBytes(req, res, file.data, file.mime, { 'Cache-Control': 'private, max-age=31536000' });
  }
  if (!path.startsWith(API_PREFIX + '/')) return send(res, 404, { error: 'Not found' });
  const sub = path.slice(API_PREFIX.length);
  let matchedPath = false;
  for (const r of routes) {
    const m = r.re.exec(sub);
    if (!m) continue;
    matchedPath = true;
    if (r.method !== req.method) continue;
    const params = {};
    r.keys.forEach((k, i) => { params[k] = decodeURIComponent(m[i + 1]); });
    const ctx = { req, res, params, query: Object.fromEntries(url.searchParams), token: bearer(req) };
    if (r.auth) {
      const auth = S.verifyToken(ctx.token);
      if (!auth) return send(res, 401, { error: 'Unauthorized' });
      ctx.user = auth.user;
      ctx.session = auth.session;
    }
    if (r.raw) {
      ctx.raw = await readBody(req, MAX_UPLOAD + 1024 * 1024);
    } else {
      const buf = await readBody(req, 8 * 1024 * 1024);
      if (buf.length) {
        try { ctx.body = JSON.parse(buf.toString('utf8')); } catch { return send(res, 400, { error: 'Invalid JSON body' }); }
      }
      if (!ctx.body || typeof ctx.body !== 'object') ctx.body = {};
    }
    const out = await r.handler(ctx);
    if (res.writableEnded || res.headersSent) return;
    if (out && out.$status) return send(res, out.$status, out.body);
    return send(res, 200, out === undefined ? { ok: true } : out);
  }
  return send(res, matchedPath ? 405 : 404, { error: matchedPath ? 'Method not allowed' : 'Not found' });
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => {
    if (res.headersSent) return res.end();
    if (e instanceof S.HttpError) return send(res, e.status, { error: e.message, ...(e.extra || {}) });
    console.error(e);
    send(res, 500, { error: 'Internal error' });
  });
});
server.requestTimeout = 0; // large uploads on slow links

module.exports = { route, serveBytes, API_PREFIX, MAX_UPLOAD };

require('./routes-account');
require('./routes-chats');
require('./calls');
require('./realtime').attach(server);

if (require.main === module) {
  server.listen(PORT, HOST, () => console.log(`elsalor replacement server on http://${HOST}:${PORT} (api ${API_PREFIX}, socket /socket.io)`));
}
module.exports.server = server;
