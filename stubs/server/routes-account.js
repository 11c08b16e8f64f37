// Replaces the Elsalor backend for runs and tests here: auth, bootstrap, users, account settings,
// E2EE keys, kv/drafts, folders, stickers, wallpapers, push devices, address book and /upload.
'use strict';
const crypto = require('crypto');
const zlib = require('zlib');
const { route } = require('./server');
const S = require('./state');
const { db, fail, emitTo } = S;

const USERNAME_RE = /^[a-z0-9_]{3,32}$/;
const origin = (req) => process.env.PUBLIC_ORIGIN || `http://${req.headers.host}`;
const agentOf = (req) => S.str(req.headers['user-agent']) || 'unknown';
const userOr404 = (uid) => db.users.get(uid) || fail(404, 'User not found');
function checkNewPassword(pw) {
  if (typeof pw !== 'string' || pw.length < 6) fail(400, 'Password must be at least 6 characters');
}
function emailTaken(email, exceptId) {
  for (const u of db.users.values()) if (u.email && u.email === email && u.id !== exceptId) return true;
  return false;
}
const tokenFor = (user, req) => ({ token: S.issueToken(S.createSession(user.id, agentOf(req))) });

// ---- auth ----
route('POST', '/auth/register', ({ req, body }) => {
  const username = S.normName(body.username);
  if (!USERNAME_RE.test(username)) fail(400, 'Username must be 3-32 characters: a-z, 0-9 or _');
  checkNewPassword(body.password);
  if (S.userByName(username)) fail(409, 'Username is already taken');
  const email = S.blank(body.email) ? null : S.str(body.email).trim().toLowerCase();
  if (email && emailTaken(email)) fail(409, 'Email is already in use');
  const user = S.createUser({ username, displayName: S.str(body.displayName).trim() || username, password: body.password, email });
  if (body.publicKey && typeof body.publicKey === 'object') user.publicKey = body.publicKey;
  if (!S.blank(body.encryptedPrivateKey) && !S.blank(body.keySalt)) {
    user.backup = { encryptedPrivateKey: body.encryptedPrivateKey, keySalt: body.keySalt, type: 'account_password' };
  }
  return { $status: 201, body: tokenFor(user, req) };
}, { auth: false });

route('POST', '/auth/login', ({ req, body }) => {
  const user = S.userByName(S.normName(body.username));
  if (!user || !S.checkPassword(user, body.password)) fail(401, 'Invalid username or password');
  return tokenFor(user, req);
}, { auth: false });

// Google ID tokens are read (claims only); the signature cannot be checked offline here.
route('POST', '/auth/google', ({ req, body }) => {
  let claims;
  try { claims = JSON.parse(Buffer.from(S.str(body.idToken).split('.')[1], 'base64url').toString('utf8')); } catch { claims = null; }
  if (!claims || S.blank(claims.sub)) fail(400, 'Invalid Google ID token');
  let user = [...db.users.values()].find((u) => u.googleSub === String(claims.sub));
  if (!user) {
    const username = S.normName(body.username);
    if (!username) fail(400, 'Choose a username to finish signing up', { requiresUsername: true });
    if (!USERNAME_RE.test(username)) fail(400, 'Username must be 3-32 characters: a-z, 0-9 or _', { requiresUsername: true });
    if (S.userByName(username)) fail(409, 'Username is already taken', { requiresUsername: true });
    const email = S.blank(claims.email) ? null : String(claims.email).toLowerCase();
    user = S.createUser({ username, displayName: S.str(claims.name) || username, email: email && !emailTaken(email) ? email : null,
      authProvider: 'google', googleSub: String(claims.sub) });
    if (!S.blank(claims.picture)) user.avatar = String(claims.picture);
  }
  return tokenFor(user, req);
}, { auth: false });

route('POST', '/auth/refresh', ({ session }) => ({ token: S.issueToken(session) }));
route('POST', '/auth/logout', ({ session }) => { S.revokeSession(session); return { ok: true }; });

route('POST', '/auth/set-password', ({ user, body }) => {
  if (user.passwordHash) fail(409, 'Password is already set');
  checkNewPassword(body.newPassword);
  user.passwordHash = S.hashPassword(body.newPassword);
  return { ok: true, hasPassword: true };
});

route('POST', '/auth/change-password', ({ user, body }) => {
  if (!S.checkPassword(user, body.currentPassword)) fail(401, 'Current password is incorrect');
  checkNewPassword(body.newPassword);
  user.passwordHash = S.hashPassword(body.newPassword);
  if (!S.blank(body.encryptedPrivateKey) && !S.blank(body.keySalt)) {
    user.backup = { encryptedPrivateKey: body.encryptedPrivateKey, keySalt: body.keySalt, type: 'account_password' };
  }
  return { ok: true };
});

route('GET', '/auth/e2ee-backup', ({ user }) => S.e2eeJson(user));
route('PUT', '/auth/e2ee-backup', ({ user, body }) => {
  if (S.blank(body.encryptedPrivateKey) || S.blank(body.keySalt)) fail(400, 'encryptedPrivateKey and keySalt are required');
  user.backup = { encryptedPrivateKey: body.encryptedPrivateKey, keySalt: body.keySalt, type: 'cloud_password' };
  if (body.publicKey && typeof body.publicKey === 'object') user.publicKey = body.publicKey;
  return S.e2eeJson(user);
});

route('GET', '/mobile/bootstrap', ({ user }) => ({
  contractsVersion: '1', serverTime: S.iso(S.now()), user: S.sessionUserJson(user),
  chats: S.userChats(user.id).map((c) => S.chatJson(c, user.id)), e2ee: S.e2eeJson(user),
  realtime: { socketAuth: 'bearer_preferred', legacyRegisterEvent: 'register', pendingCallEvent: 'call:pending:get' },
}));

// ---- E2EE public keys ----
route('PUT', '/users/me/public-key', ({ user, body }) => {
  const key = body.publicKey;
  if (!key || typeof key !== 'object' || key.kty !== 'EC' || key.crv !== 'P-256' || !key.x || !key.y) fail(400, 'publicKey must be a P-256 JWK');
  user.publicKey = key;
  return { ok: true, publicKey: key };
});
route('GET', '/users/:id/public-key', ({ user, params }) => {
  const target = params.id === 'me' ? user : userOr404(params.id);
  return { publicKey: target.publicKey || null };
});

// ---- profile ----
route('PUT', '/users/me', ({ user, body }) => {
  if ('quickReactionEmoji' in body) user.quickReactionEmoji = S.blank(body.quickReactionEmoji) ? null : String(body.quickReactionEmoji);
  if ('displayName' in body) user.displayName = S.str(body.displayName).trim() || user.username;
  if ('bio' in body) user.bio = S.str(body.bio).trim();
  if ('phone' in body) user.phone = S.str(body.phone).trim();
  if ('email' in body) {
    const email = S.str(body.email).trim().toLowerCase() || null;
    if (email && emailTaken(email, user.id)) fail(409, 'Email is already in use');
    user.email = email;
  }
  if ('avatar' in body) user.avatar = S.blank(body.avatar) ? '' : String(body.avatar);
  if ('username' in body && !S.blank(body.username)) {
    const name = S.normName(body.username);
    if (!USERNAME_RE.test(name)) fail(400, 'Username must be 3-32 characters: a-z, 0-9 or _');
    const other = S.userByName(name);
    if (other && other.id !== user.id) fail(409, 'Username is already taken');
    user.username = name;
  }
  const peers = S.peersOf(user.id);
  for (const c of S.userChats(user.id)) peers.push(...c.members.keys());
  emitTo(peers.filter((p) => p !== user.id), 'privacy:updated', { userId: user.id });
  return S.sessionUserJson(user);
});

// ---- search, public profile, block ----
route('GET', '/users/search', ({ query }) => {
  const q = S.normName(query.q);
  if (!q) return [];
  const hits = [...db.users.values()].filter((u) => u.username.startsWith(q) || S.displayName(u).toLowerCase().includes(q));
  hits.sort((a, b) => (b.username === q) - (a.username === q) || a.username.localeCompare(b.username));
  return hits.slice(0, 50).map(S.personJson);
});
route('GET', '/users/:id/block', ({ user, params }) => {
  userOr404(params.id);
  return { isBlocked: user.blocked.has(params.id), blockedByMe: user.blocked.has(params.id) };
});
function setBlocked(user, targetId, blocked) {
  userOr404(targetId);
  if (targetId === user.id) fail(400, 'You cannot block yourself');
  if (blocked) user.blocked.add(targetId); else user.blocked.delete(targetId);
  emitTo([user.id], 'blocked-users:updated', {});
  const chat = S.findDirect(user.id, targetId);
  if (chat) emitTo([user.id, targetId], 'chat:updated', { chatId: chat.id });
  return { success: true, ok: true, isBlocked: blocked };
}
route('POST', '/users/:id/block', ({ user, params }) => setBlocked(user, params.id, true));
route('DELETE', '/users/:id/block', ({ user, params }) => setBlocked(user, params.id, false));

// ---- preferences ----
const TOGGLES = ['dm', 'groups', 'mentions', 'incomingCalls', 'missedCalls', 'reactions', 'badge', 'showPreview', 'showSender',
  'showOnline', 'showLastSeen', 'readReceipts', 'contactDiscovery', 'quietEnabled'];
const AUDIENCE = ['everyone', 'contacts', 'nobody'];
const HHMM = /^([01]\d|2[0-3]):[0-5]\d$/;
route('GET', '/users/me/preferences', ({ user }) => ({ ...user.prefs }));
route('PATCH', '/users/me/preferences', ({ user, body }) => {
  const next = { ...user.prefs };
  for (const [k, v] of Object.entries(body)) {
    if (TOGGLES.includes(k)) { if (typeof v !== 'boolean') fail(400, `${k} must be a boolean`); next[k] = v; }
    else if (k === 'writers' || k === 'invites') { if (!AUDIENCE.includes(v)) fail(400, `${k} must be one of ${AUDIENCE.join(', ')}`); next[k] = v; }
    else if (k === 'quietFrom' || k === 'quietUntil') { if (!HHMM.test(S.str(v))) fail(400, `${k} must be HH:mm`); next[k] = v; }
    else if (k === 'timeZone') {
      try { new Intl.DateTimeFormat('en', { timeZone: v }); } catch { fail(400, 'Unknown time zone'); }
      if (S.str(v).length > 100) fail(400, 'Unknown time zone');
      next[k] = v;
    } else fail(400, `Unknown preference ${k}`);
  }
  const privacyChanged = ['showOnline', 'showLastSeen', 'readReceipts'].some((k) => next[k] !== user.prefs[k]);
  user.prefs = next;
  emitTo([user.id], 'account:preferences:updated', {});
  if (privacyChanged) emitTo(S.peersOf(user.id), 'privacy:updated', { userId: user.id });
  return { ...user.prefs };
});

// ---- contacts and blocked list ----
route('GET', '/users/me/contacts', ({ user }) => [...user.contacts].map((c) => db.users.get(c)).filter(Boolean).map(S.personJson));
route('PUT', '/users/me/contacts/:id', ({ user, params }) => {
  if (params.id === user.id) fail(400, 'You cannot add yourself');
  const friend = userOr404(params.id);
  user.contacts.add(params.id);
  // The People tab lists the address book (AddContactAndSync syncs it next): a contact is an entry linked to the person.
  const book = user.addressBook;
  if (![...book.entries.values()].some((e) => !e.deleted && e.linkedUserId === friend.id)) {
    const e = book.entries.get('contact-' + friend.id) || { id: 'contact-' + friend.id, version: 0, rejected: [], candidates: [], sourceId: null };
    Object.assign(e, { name: S.displayName(friend), phones: [], emails: [], usernames: [friend.username], linkedUserId: friend.id, deleted: false });
    e.version++; book.revision++; book.entries.set(e.id, e);
  }
  emitTo([user.id], 'contacts:updated', {});
  return { ok: true };
});
route('DELETE', '/users/me/contacts/:id', ({ user, params }) => {
  user.contacts.delete(params.id);
  for (const e of user.addressBook.entries.values()) if (!e.deleted && e.linkedUserId === params.id) { e.deleted = true; e.version++; user.addressBook.revision++; }
  emitTo([user.id], 'contacts:updated', {});
  return { ok: true };
});
route('GET', '/users/me/blocked', ({ user }) => [...user.blocked].map((b) => db.users.get(b)).filter(Boolean).map(S.personJson));

// ---- sessions ----
route('GET', '/users/me/sessions', ({ user, session }) => [...db.sessions.values()]
  .filter((s) => s.userId === user.id && !s.revoked).sort((a, b) => b.lastSeenAt - a.lastSeenAt)
  .map((s) => ({ id: s.id, agent: s.agent, current: s.id === session.id, lastSeenAt: s.lastSeenAt, createdAt: S.iso(s.createdAt) })));
route('DELETE', '/users/me/sessions/current', ({ session }) => { S.revokeSession(session); return { ok: true }; });
route('DELETE', '/users/me/sessions/others', ({ user, session }) => {
  let revoked = 0;
  for (const s of db.sessions.values()) if (s.userId === user.id && !s.revoked && s.id !== session.id) { S.revokeSession(s); revoked++; }
  return { ok: true, revoked };
});
route('DELETE', '/users/me/sessions/:id', ({ user, params }) => {
  const s = db.sessions.get(params.id);
  if (!s || s.userId !== user.id || s.revoked) fail(404, 'Session not found');
  S.revokeSession(s);
  return { ok: true };
});

// ---- files: media messages sent by the caller, newest first ----
function fileKind(mime) {
  const m = S.str(mime);
  if (m.startsWith('image/')) return 'image';
  if (m.startsWith('video/') || m.includes('round')) return 'video';
  if (m.startsWith('audio/')) return 'audio';
  return 'file';
}
route('GET', '/users/me/files', ({ user, query }) => {
  let items = [...db.messages.values()].filter((m) => m.senderId === user.id && !m.deleted && m.mediaUrl && db.chats.has(m.chatId)
    && (!query.type || fileKind(m.mediaType) === query.type)).sort((a, b) => b.createdAt - a.createdAt || b.seq - a.seq);
  if (query.before) {
    const at = items.findIndex((m) => m.id === query.before);
    if (at < 0) fail(400, 'invalid_cursor');
    items = items.slice(at + 1);
  }
  return { items: items.slice(0, 50).map((m) => ({ id: m.id, chatId: m.chatId, mediaName: m.mediaName, mediaType: fileKind(m.mediaType),
    createdAt: S.iso(m.createdAt), mediaUrl: m.mediaUrl })), hasMore: items.length > 50 };
});

// ---- account deletion ----
const ownedGroups = (uid) => [...db.chats.values()].filter((c) => (c.type === 'group' || c.type === 'channel') && S.roleOf(c, uid) === 'owner');
route('GET', '/users/me/deletion', ({ user }) => ({
  hasPassword: !!user.passwordHash,
  groups: ownedGroups(user.id).filter((c) => c.members.size > 1).map((c) => ({ id: c.id, name: c.name,
    members: S.memberIds(c).filter((m) => m !== user.id).map((m) => ({ id: m, name: S.displayName(db.users.get(m)) })) })),
}));
route('DELETE', '/users/me', ({ user, body }) => {
  if (body.confirmation !== 'DELETE') fail(400, 'confirmation_required');
  if (user.passwordHash ? !S.checkPassword(user, body.password) : S.blank(body.googleIdToken)) fail(403, 'deletion_wrong_password');
  if (!user.passwordHash) {
    let sub = null;
    try { sub = JSON.parse(Buffer.from(String(body.googleIdToken).split('.')[1], 'base64url').toString()).sub; } catch { sub = null; }
    if (String(sub) !== String(user.googleSub)) fail(403, 'deletion_wrong_password');
  }
  const transfers = body.transfers || {};
  for (const c of ownedGroups(user.id)) {
    if (c.members.size <= 1) continue;
    const to = transfers[c.id];
    if (!to || !c.members.has(to) || to === user.id) fail(400, 'deletion_transfer_required');
  }
  for (const c of [...db.chats.values()]) {
    if (!c.members.has(user.id)) continue;
    const others = S.memberIds(c).filter((m) => m !== user.id);
    if (c.type === 'direct' || c.type === 'saved' || others.length === 0) {
      db.chats.delete(c.id);
      emitTo(others, 'chat:updated', { chatId: c.id });
      continue;
    }
    if (S.roleOf(c, user.id) === 'owner') { c.members.get(transfers[c.id]).role = 'owner'; c.ownerId = transfers[c.id]; }
    c.members.delete(user.id);
    S.serviceEvent(c, 'member_left', user.id);
    emitTo(others, 'chat:updated', { chatId: c.id });
  }
  for (const u of db.users.values()) { u.contacts.delete(user.id); u.blocked.delete(user.id); }
  for (const s of db.sessions.values()) if (s.userId === user.id && !s.revoked) S.revokeSession(s);
  db.users.delete(user.id);
  return { ok: true, deleted: true };
});

// ---- key-value store (drafts) ----
function kvNs(user, ns) {
  if (!user.kv.has(ns)) user.kv.set(ns, new Map());
  return user.kv.get(ns);
}
const kvJson = (it) => ({ key: it.key, value: it.value, version: it.version, updatedAt: S.iso(it.updatedAt) });
route('GET', '/users/me/kv/:ns', ({ user, params }) => ({ items: [...kvNs(user, params.ns).values()].filter((i) => !i.deleted).map(kvJson) }));
route('PUT', '/users/me/kv/:ns/:key', ({ user, params, body }) => {
  const ns = kvNs(user, params.ns);
  const at = Date.parse(body.updatedAt);
  const updatedAt = Number.isFinite(at) ? at : S.now();
  const cur = ns.get(params.key);
  if (cur && cur.updatedAt > updatedAt) return kvJson(cur); // last writer wins by updatedAt
  const value = body.value && typeof body.value === 'object' ? body.value : null;
  const it = { key: params.key, value, version: (cur ? cur.version : 0) + 1, updatedAt, deleted: false };
  ns.set(params.key, it);
  emitTo([user.id], 'kv:updated', { namespace: params.ns, key: it.key, value, updatedAt: S.iso(updatedAt), deleted: false });
  return kvJson(it);
});
route('DELETE', '/users/me/kv/:ns/:key', ({ user, params }) => {
  const ns = kvNs(user, params.ns);
  const cur = ns.get(params.key);
  const it = { key: params.key, value: null, version: (cur ? cur.version : 0) + 1, updatedAt: S.now(), deleted: true };
  ns.set(params.key, it);
  emitTo([user.id], 'kv:updated', { namespace: params.ns, key: it.key, value: null, updatedAt: S.iso(it.updatedAt), deleted: true });
  return { ok: true, ...kvJson(it) };
});

// ---- folders ----
route('GET', '/users/me/folders', ({ user }) => user.folders);
route('PUT', '/users/me/folders', ({ user, body }) => {
  const list = Array.isArray(body.folders) ? body.folders : fail(400, 'folders must be an array');
  if (list.length > 30) fail(400, 'At most 30 folders');
  for (const f of list) {
    if (!f || S.blank(f.id) || S.str(f.name).length > 32) fail(400, 'Invalid folder');
  }
  user.folders = { folders: list, version: user.folders.version + 1 };
  emitTo([user.id], 'folders:updated', { folders: list, version: user.folders.version });
  return user.folders;
});

// ---- stickers: a built-in pack whose PNGs are drawn at start, plus one custom pack per user ----
function solidPng(size, [r, g, b]) {
  const crcTable = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
  const crc = (buf) => { let c = 0xffffffff; for (const x of buf) c = crcTable[(c ^ x) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
  const chunk = (type, data) => {
    const head = Buffer.alloc(4); head.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type), data]);
    const tail = Buffer.alloc(4); tail.writeUInt32BE(crc(body));
    return Buffer.concat([head, body, tail]);
  };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 2;
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(size).fill([r, g, b]).flat())]);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}
function addSticker(pack, fields) {
  const st = { id: S.id(), packId: pack.id, assetUrl: fields.assetUrl, previewUrl: fields.previewUrl || fields.assetUrl,
    emoji: fields.emoji || null, format: fields.format || 'static', width: fields.width || 256, height: fields.height || 256,
    tags: fields.tags || [], ownerId: pack.ownerId };
  db.stickers.set(st.id, st);
  pack.stickerIds.push(st.id);
  return st;
}
(function seedBuiltinPack() {
  const pack = { id: 'basic', name: 'Basic', ownerId: null, stickerIds: [] };
  db.packs.set(pack.id, pack);
  [['❤️', [220, 40, 60]], ['👍', [40, 140, 220]], ['😂', [240, 190, 40]], ['🎉', [60, 170, 90]]].forEach(([emoji, rgb], i) => {
    const up = { id: S.id(), data: solidPng(128, rgb), mime: 'image/png', name: `sticker-${i + 1}.png` };
    db.uploads.set(up.id, up);
    addSticker(pack, { assetUrl: `/uploads/${up.id}/${up.name}`, emoji, width: 128, height: 128 });
  });
  pack.icon = db.stickers.get(pack.stickerIds[0]).assetUrl;
})();
const stickerJson = (st) => ({ id: st.id, packId: st.packId, assetUrl: st.assetUrl, previewUrl: st.previewUrl, emoji: st.emoji,
  format: st.format, width: st.width, height: st.height, tags: st.tags });
const packJson = (p) => ({ id: p.id, name: p.name, icon: p.icon || null, isCustom: !!p.ownerId, source: p.ownerId ? 'custom' : 'builtin',
  stickers: p.stickerIds.map((s) => db.stickers.get(s)).filter(Boolean).map(stickerJson) });
const packVisible = (p, uid) => (!p.ownerId && !p.importerId) || p.ownerId === uid || p.importerId === uid;
route('GET', '/stickers/packs', ({ user }) => [...db.packs.values()].filter((p) => packVisible(p, user.id) && p.stickerIds.length).map(packJson));
route('GET', '/stickers/packs/:id', ({ user, params }) => {
  const p = db.packs.get(params.id);
  if (!p || !packVisible(p, user.id)) fail(404, 'Sticker pack not found');
  return packJson(p);
});
route('GET', '/users/me/stickers/state', ({ user }) => user.stickerState);
route('PUT', '/users/me/stickers/state', ({ user, body }) => {
  const ids = (v) => (Array.isArray(v) ? v.map(String).slice(0, 200) : []);
  const counters = body.usageCounters || body.usageCounts || {};
  user.stickerState = { recentStickerIds: ids(body.recentStickerIds), favoriteStickerIds: ids(body.favoriteStickerIds),
    usageCounters: Object.fromEntries(Object.entries(counters).map(([k, v]) => [k, Number(v) || 0])) };
  return user.stickerState;
});
route('POST', '/stickers/custom', ({ user, body }) => {
  if (S.blank(body.assetUrl)) fail(400, 'assetUrl is required');
  const packId = 'custom-' + user.id;
  if (!db.packs.has(packId)) db.packs.set(packId, { id: packId, name: 'My stickers', ownerId: user.id, stickerIds: [] });
  const pack = db.packs.get(packId);
  addSticker(pack, { assetUrl: body.assetUrl, format: body.format, width: Number(body.width) || 256, height: Number(body.height) || 256,
    emoji: S.blank(body.emoji) ? null : body.emoji });
  pack.icon = db.stickers.get(pack.stickerIds[0]).assetUrl;
  return packJson(pack);
});
route('DELETE', '/stickers/:id', ({ user, params }) => {
  const st = db.stickers.get(params.id) || fail(404, 'Sticker not found');
  if (st.ownerId !== user.id) fail(403, 'Only your own stickers can be deleted');
  db.stickers.delete(st.id);
  const pack = db.packs.get(st.packId);
  pack.stickerIds = pack.stickerIds.filter((s) => s !== st.id);
  pack.icon = pack.stickerIds.length ? db.stickers.get(pack.stickerIds[0]).assetUrl : null;
  return { ok: true };
});
// Telegram can't be reached from here: a t.me/addstickers/<name> link names a pack this server holds (another
// user's pack, shared by its id), and importing it gives the user a copy of it.
route('POST', '/stickers/import/telegram', ({ user, body }) => {
  const link = /^(?:https?:\/\/)?(?:t|telegram)\.me\/addstickers\/([\w-]+)\/?$/.exec(S.str(body.url).trim()) || fail(400, 'Not a sticker pack link');
  const src = db.packs.get(link[1]);
  if (!src || src.importerId || !src.stickerIds.length) fail(404, 'Sticker pack not found');
  if (packVisible(src, user.id)) return packJson(src);
  const id = `import-${user.id}-${src.id}`;
  if (!db.packs.has(id)) {
    const pack = { id, name: src.name, ownerId: null, importerId: user.id, stickerIds: [] };
    db.packs.set(id, pack);
    src.stickerIds.forEach((s) => addSticker(pack, db.stickers.get(s)));
    pack.icon = src.icon;
  }
  return packJson(db.packs.get(id));
});

// ---- wallpapers ----
const WP_COLOR = /^#[0-9a-fA-F]{6}$/;
const WP_ID = /^[0-9a-f]{64}$/;
function wallpaperSnapshot(user) {
  const chats = [];
  let revision = user.wallpaper ? user.wallpaper.revision : 0;
  for (const c of S.userChats(user.id)) {
    const personal = c.wallpaperPersonal.get(user.id) || null;
    const shared = c.type === 'direct' ? c.wallpaperShared : null;
    if (!personal && !shared) continue;
    chats.push({ chatId: c.id, personal, shared });
    revision = Math.max(revision, personal ? personal.revision : 0, shared ? shared.revision : 0);
  }
  return { revision, global: user.wallpaper, chats };
}
function wallpaperEntry(user, body) {
  if (!('wallpaper' in body)) fail(400, 'wallpaper is required');
  let wp = null;
  if (body.wallpaper) {
    let imageId = S.blank(body.wallpaper.imageId) ? null : String(body.wallpaper.imageId);
    const data = body.wallpaper.imageData;
    if (!S.blank(data)) {
      const m = /^data:image\/[a-z+]+;base64,(.+)$/.exec(String(data));
      if (!m || data.length > 800000) fail(400, 'imageData must be a JPEG data URL of at most 800000 characters');
      imageId = crypto.createHash('sha256').update(Buffer.from(m[1], 'base64')).digest('hex');
      db.wallpaperAssets.set(imageId, String(data));
    }
    const color = S.blank(body.wallpaper.color) ? null : String(body.wallpaper.color);
    if (color && !WP_COLOR.test(color)) fail(400, 'color must be #rrggbb');
    if (imageId && (!WP_ID.test(imageId) || !db.wallpaperAssets.has(imageId))) fail(400, 'Unknown imageId');
    wp = { color, imageId };
  }
  return { wallpaper: wp, revision: ++db.counters.wallpaper, updatedAt: S.iso(S.now()), updatedBy: user.id };
}
const baseOk = (entry, base) => Number(base || 0) === (entry ? entry.revision : 0);
route('GET', '/users/me/wallpapers', ({ user }) => wallpaperSnapshot(user));
route('PUT', '/users/me/wallpapers/default', ({ user, body }) => {
  if (!baseOk(user.wallpaper, body.baseRevision)) fail(409, 'wallpaper_conflict');
  user.wallpaper = wallpaperEntry(user, body);
  emitTo([user.id], 'wallpapers:updated', {});
  return wallpaperSnapshot(user);
});
route('PUT', '/chats/:id/wallpaper', ({ user, params, body }) => {
  const chat = db.chats.get(params.id);
  if (!chat || !chat.members.has(user.id)) fail(404, 'Chat not found');
  if (body.scope === 'everyone') {
    if (chat.type !== 'direct') fail(403, 'Shared wallpapers are only for direct chats');
    if (!baseOk(chat.wallpaperShared, body.baseRevision)) fail(409, 'wallpaper_conflict');
    chat.wallpaperShared = wallpaperEntry(user, body);
    const reset = !chat.wallpaperShared.wallpaper;
    chat.wallpaperEvents.push({ revision: chat.wallpaperShared.revision, createdAt: S.now(), actorId: user.id, reset });
    S.serviceEvent(chat, reset ? 'wallpaper_reset' : 'wallpaper_changed', user.id);
    emitTo(S.memberIds(chat), 'wallpapers:updated', { chatId: chat.id });
    emitTo(S.memberIds(chat), 'chat:updated', { chatId: chat.id });
  } else if (body.scope === 'self') {
    if (!baseOk(chat.wallpaperPersonal.get(user.id), body.baseRevision)) fail(409, 'wallpaper_conflict');
    chat.wallpaperPersonal.set(user.id, wallpaperEntry(user, body));
    emitTo([user.id], 'wallpapers:updated', { chatId: chat.id });
  } else fail(400, 'scope must be self or everyone');
  return wallpaperSnapshot(user);
});
route('GET', '/chats/:id/wallpaper/events', ({ user, params, query }) => {
  const chat = db.chats.get(params.id);
  if (!chat || !chat.members.has(user.id)) fail(404, 'Chat not found');
  const since = Number(query.since || 0);
  const until = Number(query.until || Number.MAX_SAFE_INTEGER);
  const before = Number(query.before || Number.MAX_SAFE_INTEGER);
  const all = chat.wallpaperEvents.filter((e) => e.createdAt >= since && e.createdAt <= until && e.revision < before)
    .sort((a, b) => b.revision - a.revision);
  return { events: all.slice(0, 100).map((e) => ({ ...e, createdAt: S.iso(e.createdAt) })), hasMore: all.length > 100 };
});
route('GET', '/users/me/wallpapers/assets/:imageId', ({ params }) => {
  const data = db.wallpaperAssets.get(params.imageId) || fail(404, 'Wallpaper image not found');
  return { imageData: data };
});

// ---- push devices (bound to the calling session) ----
route('POST', '/push/devices/register', ({ user, session, body }) => {
  if (S.blank(body.installationId) || S.blank(body.token)) fail(400, 'installationId and token are required');
  db.pushDevices.set(body.installationId, { installationId: body.installationId, userId: user.id, sessionId: session.id,
    token: body.token, platform: body.platform || 'android', provider: body.provider || '', deviceName: body.deviceName || '',
    appVersion: body.appVersion || '', registeredAt: S.now() });
  return { ok: true, recipientFiltering: true, sessionBinding: true, installationId: body.installationId };
});
route('POST', '/push/devices/unregister', ({ user, body }) => {
  const d = db.pushDevices.get(body.installationId);
  if (d && d.userId === user.id) db.pushDevices.delete(body.installationId);
  return { ok: true, removed: !!(d && d.userId === user.id) };
});

// ---- address book ----
function matchCandidates(owner, card) {
  const out = [];
  for (const u of db.users.values()) {
    if (u.id === owner.id) continue;
    let reason = null;
    if ((card.usernames || []).map(S.normName).includes(u.username)) reason = 'username';
    else if (u.prefs.contactDiscovery && u.phone && (card.phones || []).includes(u.phone)) reason = 'phone';
    else if (u.prefs.contactDiscovery && u.email && (card.emails || []).map((e) => S.str(e).toLowerCase()).includes(u.email)) reason = 'email';
    if (reason) out.push({ personId: u.id, reason });
  }
  return out;
}
function addressEntryJson(e, req) {
  const person = (uid) => {
    const u = db.users.get(uid);
    if (!u) return null;
    const avatar = u.avatar ? (u.avatar.startsWith('/') ? origin(req) + u.avatar : u.avatar) : null;
    return { id: u.id, username: u.username, name: S.displayName(u), avatar };
  };
  return { id: e.id, version: e.version, deleted: e.deleted, name: e.name, phones: e.phones, emails: e.emails, usernames: e.usernames,
    linkedUserId: e.linkedUserId && db.users.has(e.linkedUserId) ? e.linkedUserId : null, person: e.linkedUserId ? person(e.linkedUserId) : null,
    candidates: e.candidates.filter((c) => !e.rejected.includes(c.personId) && db.users.has(c.personId))
      .map((c) => ({ person: person(c.personId), reason: c.reason })) };
}
route('GET', '/users/me/address-book/sync', ({ user, req }) => ({ revision: user.addressBook.revision,
  entries: [...user.addressBook.entries.values()].map((e) => addressEntryJson(e, req)) }));
function applyAddressOp(user, op) {
  const book = user.addressBook;
  if (book.ops.has(op.operationId)) return { status: 'suppressed' };
  let e = book.entries.get(op.entryId);
  if (op.type === 'import') {
    const card = op.card || {};
    if (S.blank(op.entryId) || S.blank(card.name)) return { status: 'rejected', code: 'invalid_card' };
    const fields = { name: String(card.name), phones: card.phones || [], emails: card.emails || [], usernames: card.usernames || [] };
    if (!e) { e = { id: op.entryId, version: 0, deleted: false, linkedUserId: null, rejected: [], sourceId: op.sourceId || null }; book.entries.set(e.id, e); }
    Object.assign(e, fields, { deleted: false });
    e.candidates = matchCandidates(user, fields);
    const open = e.candidates.filter((c) => !e.rejected.includes(c.personId));
    if (!e.linkedUserId && open.length === 1) e.linkedUserId = open[0].personId;
  } else {
    if (!e) return { status: 'rejected', code: 'not_found' };
    if (op.baseVersion != null && Number(op.baseVersion) !== e.version) return { status: 'conflict', code: 'version_conflict' };
    if (op.type === 'rename') { if (S.blank(op.name)) return { status: 'rejected', code: 'invalid_name' }; e.name = String(op.name); }
    else if (op.type === 'delete') { e.deleted = true; if (e.linkedUserId) user.contacts.delete(e.linkedUserId); }
    else if (op.type === 'restore') e.deleted = false;
    else if (op.type === 'link') {
      if (!e.candidates.some((c) => c.personId === op.personId) && !db.users.has(op.personId)) return { status: 'rejected', code: 'unknown_person' };
      e.linkedUserId = op.personId;
    } else if (op.type === 'reject') {
      e.rejected.push(op.personId);
      if (e.linkedUserId === op.personId) e.linkedUserId = null;
    } else return { status: 'rejected', code: 'unknown_operation' };
  }
  e.version++;
  book.revision++;
  book.ops.add(op.operationId);
  return { status: 'applied' };
}
route('POST', '/users/me/address-book/operations', ({ user, body }) => {
  const ops = Array.isArray(body.operations) ? body.operations : fail(400, 'operations must be an array');
  if (ops.length > 50) fail(400, 'At most 50 operations');
  const results = ops.map((op) => ({ operationId: op.operationId, ...applyAddressOp(user, op || {}) }));
  emitTo([user.id], 'contacts:updated', {});
  return { results, revision: user.addressBook.revision };
});

// ---- media upload (multipart/form-data, usually sent with chunked transfer encoding) ----
route('POST', '/upload', ({ req, raw }) => {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(req.headers['content-type'] || '');
  if (!m) fail(400, 'Expected multipart/form-data');
  const boundary = Buffer.from('--' + (m[1] || m[2]).trim());
  let pos = raw.indexOf(boundary);
  while (pos >= 0) {
    const headEnd = raw.indexOf('\r\n\r\n', pos);
    if (headEnd < 0) break;
    const head = raw.subarray(pos + boundary.length, headEnd).toString('utf8');
    const next = raw.indexOf(Buffer.concat([Buffer.from('\r\n'), boundary]), headEnd + 4);
    if (next < 0) break;
    const name = /name="([^"]*)"/i.exec(head);
    const filename = /filename\*?=(?:UTF-8'')?"?([^"\r\n;]*)"?/i.exec(head);
    if (name && name[1] === 'file') {
      const data = Buffer.from(raw.subarray(headEnd + 4, next));
      if (data.length > 262144000) fail(413, 'File is too large');
      const type = /content-type:\s*([^\r\n]+)/i.exec(head);
      const fileName = (filename ? decodeURIComponent(filename[1]) : 'file').replace(/[/\\]/g, '_') || 'file';
      const up = { id: S.id(), data, mime: type ? type[1].trim() : 'application/octet-stream', name: fileName };
      db.uploads.set(up.id, up);
      return { $status: 201, body: { mediaUrl: `/uploads/${up.id}/${encodeURIComponent(fileName)}`, mediaType: up.mime,
        originalName: fileName, size: data.length } };
    }
    pos = next + 2;
  }
  fail(400, 'Missing form field "file"');
}, { raw: true });

module.exports = { fileKind };
