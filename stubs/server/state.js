// Replaces the Elsalor backend for runs and tests here: in-memory state, tokens and the JSON shapes
// the Android client parses (see shared/api.md). Nothing is persisted; a restart starts empty.
'use strict';
const crypto = require('crypto');

const SECRET = process.env.JWT_SECRET || crypto.randomBytes(32).toString('hex');
const TOKEN_TTL_MS = Number(process.env.TOKEN_TTL_SECONDS || 30 * 24 * 3600) * 1000;

const db = {
  users: new Map(), // id -> user
  sessions: new Map(), // id -> {id, userId, agent, createdAt, lastSeenAt, revoked}
  chats: new Map(), // id -> chat
  messages: new Map(), // id -> message
  polls: new Map(),
  comments: new Map(),
  scheduled: new Map(),
  uploads: new Map(), // id -> {data, mime, name}
  packs: new Map(),
  stickers: new Map(),
  wallpaperAssets: new Map(), // sha256 hex -> data URL
  callLinks: new Map(), // token -> userId
  linkCalls: new Map(), // callId -> {token, ownerId, openerId}
  calls: new Map(),
  groupCalls: new Map(), // groupId -> {instanceId, callType, participants: Map, startedAt}
  endedInstances: new Set(),
  callInvites: new Map(), // token -> invite
  pushDevices: new Map(), // installationId -> device
  counters: { wallpaper: 0, seq: 0 },
};

let io = null; // set by realtime.js
const setIo = (value) => { io = value; };

class HttpError extends Error {
  constructor(status, message, extra) { super(message); this.status = status; this.extra = extra; }
}
const fail = (status, message, extra) => { throw new HttpError(status, message, extra); };

const id = () => crypto.randomUUID();
const token43 = () => crypto.randomBytes(32).toString('base64url');
const iso = (ms) => (ms == null ? null : new Date(ms).toISOString());
const now = () => Date.now();
const b64u = (obj) => Buffer.from(JSON.stringify(obj)).toString('base64url');
const sign = (data, secret = SECRET) => crypto.createHmac('sha256', secret).update(data).digest('base64url');
const str = (v) => (typeof v === 'string' ? v : v == null ? '' : String(v));
const blank = (v) => v == null || (typeof v === 'string' && (v.trim() === '' || v === 'null'));
const normName = (v) => str(v).trim().replace(/^@/, '').toLowerCase();

// ---- tokens and sessions ----
function issueToken(session) {
  const iat = Math.floor(now() / 1000);
  const payload = { userId: session.userId, sessionId: session.id, iat, exp: iat + Math.floor(TOKEN_TTL_MS / 1000) };
  const head = b64u({ alg: 'HS256', typ: 'JWT' }) + '.' + b64u(payload);
  return head + '.' + sign(head);
}
function createSession(userId, agent) {
  const s = { id: id(), userId, agent: agent || 'unknown', createdAt: now(), lastSeenAt: now(), revoked: false };
  db.sessions.set(s.id, s);
  return s;
}
// Returns {user, session} for a valid token, else null.
function verifyToken(token) {
  if (typeof token !== 'string') return null;
  const parts = token.split('.');
  if (parts.length !== 3) return null;
  const expected = Buffer.from(sign(parts[0] + '.' + parts[1]));
  const given = Buffer.from(parts[2]);
  if (expected.length !== given.length || !crypto.timingSafeEqual(expected, given)) return null;
  let payload;
  try { payload = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8')); } catch { return null; }
  if (!payload || (payload.exp && payload.exp * 1000 < now())) return null;
  const session = db.sessions.get(payload.sessionId);
  const user = db.users.get(payload.userId);
  if (!session || session.revoked || !user || session.userId !== user.id) return null;
  session.lastSeenAt = now();
  return { user, session };
}
function revokeSession(session) {
  session.revoked = true;
  for (const [key, d] of db.pushDevices) if (d.sessionId === session.id) db.pushDevices.delete(key);
  if (io) io.in('session:' + session.id).disconnectSockets(true);
}

// ---- passwords ----
function hashPassword(pw) {
  const salt = crypto.randomBytes(16);
  return salt.toString('hex') + ':' + crypto.scryptSync(pw, salt, 32).toString('hex');
}
function checkPassword(user, pw) {
  if (!user.passwordHash || typeof pw !== 'string') return false;
  const [salt, hash] = user.passwordHash.split(':');
  const got = crypto.scryptSync(pw, Buffer.from(salt, 'hex'), 32);
  return crypto.timingSafeEqual(got, Buffer.from(hash, 'hex'));
}

// ---- users ----
const DEFAULT_PREFS = {
  dm: true, groups: true, mentions: true, incomingCalls: true, missedCalls: true, reactions: false, badge: true,
  showPreview: true, showSender: true, showOnline: true, showLastSeen: true, readReceipts: true,
  contactDiscovery: false, quietEnabled: false, quietFrom: '22:00', quietUntil: '08:00', timeZone: 'UTC',
  writers: 'everyone', invites: 'everyone',
};
function createUser(fields) {
  const u = {
    id: id(), username: fields.username, displayName: fields.displayName || fields.username, bio: '', phone: '',
    email: fields.email || null, avatar: '', passwordHash: fields.password ? hashPassword(fields.password) : null,
    authProvider: fields.authProvider || 'local', googleSub: fields.googleSub || null, publicKey: null, backup: null,
    prefs: { ...DEFAULT_PREFS }, contacts: new Set(), blocked: new Set(), createdAt: now(), lastSeenAt: now(),
    online: 0, stickerState: { recentStickerIds: [], favoriteStickerIds: [], usageCounters: {} }, kv: new Map(),
    folders: { folders: [], version: 0 }, wallpaper: null, callLinkToken: null, callHistory: [], historyClearedAt: null,
    addressBook: { revision: 0, entries: new Map(), ops: new Set() },
  };
  db.users.set(u.id, u);
  return u;
}
const userByName = (name) => { for (const u of db.users.values()) if (u.username === name) return u; return null; };
const displayName = (u) => (u ? u.displayName || u.username : 'Deleted Account');
const showLastSeen = (u) => (u.prefs.showLastSeen ? iso(u.lastSeenAt) : null);
const isOnline = (u) => u.online > 0 && u.prefs.showOnline;
function sessionUserJson(u) {
  const out = {
    id: u.id, username: u.username, displayName: displayName(u), name: displayName(u), avatar: u.avatar || '',
    bio: u.bio, phone: u.phone, email: u.email, hasPassword: !!u.passwordHash, hasKeyBackup: !!u.backup,
    authProvider: u.authProvider, keyBackupType: u.backup ? u.backup.type : 'account_password',
    needsE2eeBackupSetup: !!u.publicKey && !u.backup, hasE2eePublicKey: !!u.publicKey,
  };
  if (u.quickReactionEmoji !== undefined) out.quickReactionEmoji = u.quickReactionEmoji;
  return out;
}
const personJson = (u) => ({ id: u.id, username: u.username, name: displayName(u), displayName: displayName(u),
  avatar: u.avatar || null, avatarUrl: u.avatar || null });
function e2eeJson(u) {
  return {
    encryptedPrivateKey: u.backup ? u.backup.encryptedPrivateKey : null, keySalt: u.backup ? u.backup.keySalt : null,
    hasKeyBackup: !!u.backup, keyBackupType: u.backup ? u.backup.type : 'account_password', hasKeys: !!u.publicKey,
  };
}

// ---- realtime fan-out ----
function emitTo(userIds, event, payload) {
  if (!io) return;
  for (const uid of new Set(userIds)) {
    io.to('user:' + uid).emit(event, typeof payload === 'function' ? payload(uid) : payload);
  }
}

// ---- chats ----
const memberIds = (chat) => [...chat.members.keys()];
const isMember = (chat, uid) => chat.members.has(uid);
const roleOf = (chat, uid) => (chat.members.get(uid) || {}).role;
const isAdmin = (chat, uid) => ['owner', 'admin'].includes(roleOf(chat, uid));
function newChat(type, fields) {
  const chat = {
    id: id(), type, name: fields.name || '', avatar: fields.avatar || '', description: fields.description || null,
    username: fields.username || null, isPublic: !!fields.isPublic, allowSelfSubscribe: !!fields.allowSelfSubscribe,
    commentsEnabled: fields.commentsEnabled !== false, ownerId: fields.ownerId || null, members: new Map(),
    banned: new Map(), permissionsBitmap: 1, slowModeSeconds: 0, inviteToken: null, actions: [], serviceEvents: [],
    disabledEmojis: [], ttl: 0, createdAt: now(), lastActivity: now(), messageIds: [], authorIds: new Set(fields.authorIds || []),
    commentSettings: { allowImage: true, allowVideo: true, allowAudio: true, allowFile: true, allowRoundVideo: true, allowSticker: true },
    commentBans: new Map(), wallpaperShared: null, wallpaperPersonal: new Map(), wallpaperEvents: [],
    discussionChatId: null,
  };
  db.chats.set(chat.id, chat);
  return chat;
}
function addMember(chat, uid, role = 'member') {
  if (!chat.members.has(uid)) {
    chat.members.set(uid, { role, joinedAt: now(), mutedUntil: null, isPinned: false, notificationsEnabled: true, isArchived: false, lastSend: 0 });
  }
  return chat.members.get(uid);
}
function directPeer(chat, uid) { for (const m of chat.members.keys()) if (m !== uid) return db.users.get(m); return null; }
function findDirect(a, b) {
  for (const c of db.chats.values()) {
    if (a === b && c.type === 'saved' && c.members.has(a)) return c;
    if (a !== b && c.type === 'direct' && c.members.has(a) && c.members.has(b)) return c;
  }
  return null;
}
const visibleMessages = (chat) => chat.messageIds.map((m) => db.messages.get(m)).filter((m) => m && !m.deleted && !(m.expiresAt && m.expiresAt <= now()));
function unreadCount(chat, uid) {
  let n = 0;
  for (const m of visibleMessages(chat)) if (m.senderId !== uid && !m.readBy.has(uid)) n++;
  return n;
}
function chatJson(chat, uid) {
  const mem = chat.members.get(uid) || { isPinned: false, notificationsEnabled: true, isArchived: false };
  const viewer = db.users.get(uid);
  const last = visibleMessages(chat).pop();
  const others = memberIds(chat).filter((m) => m !== uid).map((m) => db.users.get(m)).filter(Boolean);
  const peer = chat.type === 'direct' ? others[0] : null;
  const group = chat.type === 'group' || chat.type === 'channel';
  const out = {
    id: chat.id, name: peer ? displayName(peer) : chat.type === 'saved' ? 'Saved Messages' : chat.name,
    avatar: peer ? peer.avatar || '' : chat.avatar || '', isGroup: chat.type === 'group', isChannel: chat.type === 'channel',
    chatType: group ? chat.type : 'direct',
    otherMembers: others.slice(0, 200).map((o) => ({ id: o.id, username: o.username, displayName: displayName(o), avatar: o.avatar || '', lastSeenAt: showLastSeen(o) })),
    otherUserIds: others.map((o) => o.id),
    lastMessage: last ? { id: last.id, read: messageRead(last, uid), text: last.text, iv: last.iv, time: iso(last.createdAt),
      senderId: last.senderId, mediaUrl: last.mediaUrl, mediaType: last.mediaType } : null,
    unreadCount: isMember(chat, uid) ? unreadCount(chat, uid) : 0, createdAt: iso(chat.createdAt),
    lastSeenAt: peer ? showLastSeen(peer) : null, username: peer ? peer.username : chat.username,
    isPinned: mem.isPinned, notificationsEnabled: mem.notificationsEnabled, isArchived: mem.isArchived,
    description: group ? chat.description : peer ? peer.bio || null : null, isPublic: group ? chat.isPublic : null,
    commentsEnabled: chat.type === 'channel' ? chat.commentsEnabled : null, isAdmin: isAdmin(chat, uid),
    isOwner: roleOf(chat, uid) === 'owner', membersCount: chat.members.size, allowSelfSubscribe: chat.allowSelfSubscribe,
    isPreview: !isMember(chat, uid), discussionChatId: chat.discussionChatId,
    discussionTitle: chat.discussionChatId && db.chats.get(chat.discussionChatId) ? db.chats.get(chat.discussionChatId).name : null,
    isBlockedByMe: !!(peer && viewer && viewer.blocked.has(peer.id)), disappearingTtlSeconds: chat.ttl || 0,
  };
  return out;
}
const userChats = (uid) => [...db.chats.values()].filter((c) => c.members.has(uid)).sort((a, b) => b.lastActivity - a.lastActivity);

// ---- messages ----
// Own message: read by any peer that shares receipts; other's message: read by the viewer.
const messageRead = (m, uid) => (m.senderId === uid ? m.receiptBy.size > 0 : m.readBy.has(uid));
function pollJson(p, uid) {
  const voters = new Set();
  p.options.forEach((o) => o.votes.forEach((v) => voters.add(v)));
  return {
    id: p.id, question: p.question, totalVoters: voters.size, allowsMultiple: p.allowsMultiple, isAnonymous: p.isAnonymous,
    isClosed: p.isClosed, myVotes: p.options.filter((o) => o.votes.has(uid)).map((o) => o.id),
    options: p.options.map((o) => ({ id: o.id, text: o.text, voteCount: o.votes.size, userIds: p.isAnonymous ? [] : [...o.votes] })),
  };
}
const reactionsJson = (m) => [...m.reactions].filter(([, s]) => s.size).map(([emoji, s]) => ({ emoji, count: s.size, userIds: [...s] }));
function messageJson(m, uid) {
  const sender = db.users.get(m.senderId);
  return {
    id: m.id, chatId: m.chatId, clientRequestId: m.senderId === uid ? m.clientRequestId : null, senderId: m.senderId,
    senderName: m.senderName || displayName(sender), senderAvatar: sender ? sender.avatar || null : null,
    text: m.text, encryptedText: m.encryptedText || null, iv: m.iv, createdAt: iso(m.createdAt), isMine: m.senderId === uid,
    read: messageRead(m, uid), isEdited: m.isEdited, mediaUrl: m.mediaUrl, mediaType: m.mediaType, mediaName: m.mediaName,
    isRoundVideo: m.isRoundVideo, reactions: reactionsJson(m), replyToMessageId: m.replyToMessageId,
    forwardedFrom: m.forwardedFrom, isPinned: m.isPinned, mentionedUserIds: m.mentionedUserIds,
    isMentioned: m.mentionedUserIds.includes(uid), commentCount: m.commentCount, viewCount: m.readBy.size,
    contentType: m.contentType, sticker: m.sticker, poll: m.pollId ? pollJson(db.polls.get(m.pollId), uid) : null,
    location: m.location, expiresAt: iso(m.expiresAt),
  };
}

// ---- chat history: service events (thread notices) and admin actions (recent actions log) ----
function serviceEvent(chat, type, actorId, targetId) {
  chat.serviceEvents.push({ id: id(), type, actorId, actorName: displayName(db.users.get(actorId)), targetId: targetId || null,
    targetName: targetId ? displayName(db.users.get(targetId)) : null, createdAt: now() });
}
function adminAction(chat, actionType, actorId, targetId, oldValue, newValue, metadata) {
  chat.actions.push({ id: id(), chatId: chat.id, actionType, actorId, targetId: targetId || null, oldValue: oldValue == null ? null : oldValue,
    newValue: newValue == null ? null : newValue, metadata: metadata || {}, createdAt: now() });
}
// Users who see this user's presence: direct-chat peers and users who hold them as a contact.
function peersOf(uid) {
  const out = new Set();
  for (const c of db.chats.values()) if (c.type === 'direct' && c.members.has(uid)) for (const m of c.members.keys()) if (m !== uid) out.add(m);
  for (const u of db.users.values()) if (u.contacts.has(uid)) out.add(u.id);
  return [...out];
}

module.exports = {
  serviceEvent, adminAction, peersOf,
  db, setIo, io: () => io, HttpError, fail, id, token43, iso, now, str, blank, normName, sign,
  issueToken, createSession, verifyToken, revokeSession, hashPassword, checkPassword, createUser, userByName,
  displayName, showLastSeen, isOnline, sessionUserJson, personJson, e2eeJson, emitTo, memberIds, isMember, roleOf,
  isAdmin, newChat, addMember, directPeer, findDirect, visibleMessages, unreadCount, chatJson, userChats, messageRead,
  pollJson, reactionsJson, messageJson, DEFAULT_PREFS,
};
