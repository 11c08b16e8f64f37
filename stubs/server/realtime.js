// Replaces the Elsalor backend for runs and tests here: the Socket.IO endpoint at /socket.io —
// token authentication, per-user rooms, presence, typing relay and call signalling (calls.js).
'use strict';
const { Server } = require('socket.io');
const S = require('./state');
const calls = require('./calls');
const { db, emitTo } = S;

function tokenOf(handshake) {
  const auth = handshake.auth || {};
  if (typeof auth.token === 'string' && auth.token) return auth.token.replace(/^Bearer\s+/i, '');
  const header = handshake.headers.authorization || '';
  if (header.startsWith('Bearer ')) return header.slice(7).trim();
  return typeof handshake.query.token === 'string' ? handshake.query.token : null;
}

// Peers that may see this user's presence (none while showOnline is off).
const presenceAudience = (user) => (user.prefs.showOnline ? S.peersOf(user.id) : []);

function attach(server) {
  const io = new Server(server, { path: '/socket.io', cors: { origin: true, credentials: true } });
  S.setIo(io);
  io.use((socket, next) => {
    const auth = S.verifyToken(tokenOf(socket.handshake));
    if (!auth) return next(new Error('unauthorized'));
    socket.data.userId = auth.user.id;
    socket.data.sessionId = auth.session.id;
    next();
  });
  io.on('connection', (socket) => {
    const uid = socket.data.userId;
    const user = db.users.get(uid);
    socket.join(['user:' + uid, 'session:' + socket.data.sessionId]);
    user.online += 1;
    if (user.online === 1) emitTo(presenceAudience(user), 'user:online', { userId: uid });
    socket.on('register', (payload, ack) => { if (typeof ack === 'function') ack({ ok: true, userId: uid }); });
    const chatOf = (p) => {
      const chat = p && db.chats.get(String(p.chatId));
      return chat && chat.members.has(uid) ? chat : null;
    };
    socket.on('typing:start', (p) => {
      const chat = chatOf(p);
      if (chat) emitTo(S.memberIds(chat).filter((m) => m !== uid), 'typing:start', { chatId: chat.id, userId: uid, userName: S.displayName(db.users.get(uid)) });
    });
    socket.on('typing:stop', (p) => {
      const chat = chatOf(p);
      if (chat) emitTo(S.memberIds(chat).filter((m) => m !== uid), 'typing:stop', { chatId: chat.id, userId: uid });
    });
    socket.on('presence:get', (p, ack) => {
      const reply = typeof ack === 'function' ? ack : typeof p === 'function' ? p : null;
      if (!reply) return;
      const peers = new Set(S.peersOf(uid));
      for (const c of S.userChats(uid)) for (const m of c.members.keys()) peers.add(m);
      const wanted = p && Array.isArray(p.userIds) ? p.userIds.filter((x) => peers.has(x)) : [...peers];
      reply({ online: wanted.filter((x) => x !== uid && db.users.get(x) && S.isOnline(db.users.get(x))) });
    });
    calls.bind(socket);
    socket.on('disconnect', () => {
      const u = db.users.get(uid);
      if (!u) return;
      u.online = Math.max(0, u.online - 1);
      if (u.online === 0) {
        u.lastSeenAt = S.now();
        emitTo(presenceAudience(u), 'user:offline', { userId: uid, lastSeenAt: S.showLastSeen(u) });
        calls.onOffline(uid);
      }
    });
  });
  return io;
}

module.exports = { attach };
