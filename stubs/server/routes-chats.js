// Replaces the Elsalor backend for runs and tests here: chats, messages (send, edit, delete, pin,
// reactions, reads, forward, scheduled, disappearing, polls, locations, stickers), groups, channels,
// channel comments and entity-link resolution.
'use strict';
const { route } = require('./server');
const S = require('./state');
const { fileKind } = require('./routes-account');
const { db, fail, emitTo } = S;

const LINK_ORIGIN = process.env.LINK_ORIGIN || 'https://messenger.example';
const USERNAME_RE = /^[a-z0-9_]{3,32}$/;
const byRequest = new Map(); // `${senderId}:${clientRequestId}` -> messageId

const chatOr404 = (chatId) => db.chats.get(chatId) || fail(404, 'Chat not found');
function memberChat(chatId, uid) {
  const chat = chatOr404(chatId);
  if (!chat.members.has(uid)) fail(404, 'Chat not found');
  return chat;
}
// Members read everything; public groups and channels can be previewed by anyone.
function readableChat(chatId, uid) {
  const chat = chatOr404(chatId);
  if (!chat.members.has(uid) && !((chat.type === 'group' || chat.type === 'channel') && chat.isPublic)) fail(404, 'Chat not found');
  return chat;
}
function adminChat(chatId, uid) {
  const chat = memberChat(chatId, uid);
  if (!S.isAdmin(chat, uid)) fail(403, 'Only admins can do this');
  return chat;
}
function messageOr404(messageId, uid) {
  const m = db.messages.get(messageId);
  if (!m || m.deleted || (m.expiresAt && m.expiresAt <= S.now())) fail(404, 'Message not found');
  readableChat(m.chatId, uid);
  return m;
}
const chatChanged = (chat, extra = {}) => emitTo(S.memberIds(chat), 'chat:updated', { chatId: chat.id, ...extra });

function directWriteBlock(sender, peer) {
  if (!peer) return 'This user no longer exists';
  if (peer.blocked.has(sender.id)) return 'You cannot message this user';
  if (sender.blocked.has(peer.id)) return 'Unblock this user to send messages';
  if (peer.prefs.writers === 'nobody' || (peer.prefs.writers === 'contacts' && !peer.contacts.has(sender.id))) {
    return 'This user only accepts messages from contacts';
  }
  return null;
}
function checkCanPost(chat, user) {
  const mem = chat.members.get(user.id);
  if (!mem) fail(403, 'You are not a member of this chat');
  if (chat.type === 'direct') {
    const reason = directWriteBlock(user, S.directPeer(chat, user.id));
    if (reason) fail(403, reason);
  } else if (chat.type === 'channel') {
    if (!S.isAdmin(chat, user.id) && !chat.authorIds.has(user.id)) fail(403, 'Only channel authors can post');
  } else if (chat.type === 'group' && !S.isAdmin(chat, user.id)) {
    if (!(chat.permissionsBitmap & 1)) fail(403, 'Only admins can write in this group');
    if (mem.mutedUntil && mem.mutedUntil > S.now()) fail(403, 'You are muted in this group');
    if (chat.slowModeSeconds && mem.lastSend + chat.slowModeSeconds * 1000 > S.now()) fail(403, 'Slow mode is on; wait before sending again');
  }
}

function stickerPayload(stickerId, packId) {
  const st = db.stickers.get(stickerId);
  if (!st || (packId && st.packId !== packId)) fail(400, 'Unknown sticker');
  return { stickerId: st.id, packId: st.packId, format: st.format, width: st.width, height: st.height, previewUrl: st.previewUrl,
    assetUrl: st.assetUrl, emoji: st.emoji, tags: st.tags };
}
const MEDIA_TYPES = ['media', 'file', 'audio', 'image', 'video', 'round_video'];
// Builds the content fields of a message from a send/schedule body.
function contentFromBody(body, uid) {
  const type = S.str(body.contentType) || (body.stickerId ? 'sticker' : body.mediaUrl ? 'media' : 'text');
  const c = { contentType: type, text: null, iv: null, encryptedText: null, mediaUrl: null, mediaType: null, mediaName: null,
    isRoundVideo: false, sticker: null, location: null, pollId: null };
  if (type === 'sticker') {
    c.sticker = stickerPayload(body.stickerId, body.packId || body.stickerPackId);
  } else if (type === 'location') {
    const lat = Number(body.lat);
    const lng = Number(body.lng);
    if (!Number.isFinite(lat) || !Number.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) fail(400, 'Invalid location');
    c.location = { lat, lng, label: S.blank(body.label) ? null : String(body.label), isLive: false, liveExpiresAt: null, updatedAt: S.iso(S.now()) };
  } else if (type === 'poll') {
    const options = Array.isArray(body.options) ? body.options.map((o) => S.str(o).trim()).filter(Boolean) : [];
    if (S.blank(body.question) || options.length < 2) fail(400, 'A poll needs a question and at least two options');
    const poll = { id: S.id(), question: String(body.question).trim(), allowsMultiple: !!body.allowsMultiple, isAnonymous: !!body.isAnonymous,
      isClosed: false, creatorId: uid, options: options.map((text) => ({ id: S.id(), text, votes: new Set() })) };
    db.polls.set(poll.id, poll);
    c.pollId = poll.id;
  } else {
    if (MEDIA_TYPES.includes(type) || !S.blank(body.mediaUrl)) {
      if (S.blank(body.mediaUrl)) fail(400, 'mediaUrl is required');
      c.mediaUrl = String(body.mediaUrl);
      c.mediaType = S.blank(body.mediaType) ? null : String(body.mediaType);
      c.mediaName = S.blank(body.mediaName) ? null : String(body.mediaName);
      c.isRoundVideo = !!body.isRoundVideo || /round/.test(S.str(c.mediaType));
      c.contentType = 'media';
    }
    c.iv = S.blank(body.iv) ? null : String(body.iv);
    c.encryptedText = S.blank(body.encryptedText) ? null : String(body.encryptedText);
    c.text = S.blank(body.text) ? c.encryptedText : String(body.text);
    if (c.contentType === 'text' && S.blank(c.text)) fail(400, 'Message text is empty');
  }
  return c;
}

// Stores a message and fans it out; idempotent per (sender, clientRequestId).
function postMessage(chat, user, content, opts = {}) {
  const crid = S.blank(opts.clientRequestId) ? null : String(opts.clientRequestId);
  if (crid && byRequest.has(user.id + ':' + crid)) {
    const prior = db.messages.get(byRequest.get(user.id + ':' + crid));
    if (prior && !prior.deleted) return { message: prior, duplicate: true };
  }
  if (opts.replyToMessageId && !db.messages.has(opts.replyToMessageId)) fail(400, 'Reply target not found');
  const created = S.now();
  const mentioned = [];
  if (!content.iv && content.text && chat.type !== 'direct') {
    for (const [, name] of content.text.matchAll(/@([a-z0-9_]{3,32})/gi)) {
      const u = S.userByName(name.toLowerCase());
      if (u && chat.members.has(u.id) && !mentioned.includes(u.id)) mentioned.push(u.id);
    }
  }
  const m = {
    id: S.id(), chatId: chat.id, senderId: user.id, senderName: null, clientRequestId: crid, ...content,
    replyToMessageId: opts.replyToMessageId || null, forwardedFrom: opts.forwardedFrom || null, isPinned: false, isEdited: false,
    mentionedUserIds: mentioned, reactions: new Map(), readBy: new Set(), receiptBy: new Set(), commentCount: 0,
    createdAt: created, expiresAt: chat.ttl ? created + chat.ttl * 1000 : null, deleted: false, seq: ++db.counters.seq,
  };
  db.messages.set(m.id, m);
  if (crid) byRequest.set(user.id + ':' + crid, m.id);
  if (content.pollId) db.polls.get(content.pollId).messageId = m.id;
  chat.messageIds.push(m.id);
  chat.lastActivity = created;
  chat.members.get(user.id).lastSend = created;
  emitTo(S.memberIds(chat), 'message:new', (uid) => S.messageJson(m, uid));
  return { message: m, duplicate: false };
}

// ---- chats ----
route('GET', '/users/:id', ({ user, params }) => {
  const u = params.id === 'me' ? user : db.users.get(params.id) || fail(404, 'User not found');
  const blocked = user.blocked.has(u.id);
  return { ...S.personJson(u), bio: u.bio, lastSeenAt: S.showLastSeen(u), isOnline: S.isOnline(u), isBlockedByMe: blocked,
    blockedByMe: blocked, isContact: user.contacts.has(u.id) };
});
route('GET', '/chats', ({ user }) => S.userChats(user.id).map((c) => S.chatJson(c, user.id)));
route('PUT', '/chats/:id/preferences', ({ user, params, body }) => {
  const chat = memberChat(params.id, user.id);
  const mem = chat.members.get(user.id);
  for (const k of ['isArchived', 'isPinned', 'notificationsEnabled']) {
    if (k in body) { if (typeof body[k] !== 'boolean') fail(400, `${k} must be a boolean`); mem[k] = body[k]; }
  }
  emitTo([user.id], 'chat:updated', { chatId: chat.id, isArchived: mem.isArchived });
  return { chatId: chat.id, isArchived: mem.isArchived, isPinned: mem.isPinned, notificationsEnabled: mem.notificationsEnabled };
});
route('DELETE', '/chats/:id', ({ user, params }) => {
  const chat = memberChat(params.id, user.id);
  if ((chat.type === 'group' || chat.type === 'channel') && S.roleOf(chat, user.id) !== 'owner') fail(403, 'Only the owner can delete this chat');
  const members = S.memberIds(chat);
  for (const mid of chat.messageIds) { const m = db.messages.get(mid); if (m) m.deleted = true; }
  db.chats.delete(chat.id);
  emitTo(members, 'chat:updated', { chatId: chat.id });
  return { ok: true };
});
route('PUT', '/chats/:id/disappearing', ({ user, params, body }) => {
  const chat = memberChat(params.id, user.id);
  if (chat.type !== 'direct' && chat.type !== 'saved' && !S.isAdmin(chat, user.id)) fail(403, 'Only admins can do this');
  const ttl = body.ttlSeconds == null ? 0 : Number(body.ttlSeconds);
  if (!Number.isInteger(ttl) || ttl < 0) fail(400, 'ttlSeconds must be a non-negative integer');
  chat.ttl = ttl;
  emitTo(S.memberIds(chat), 'chat:disappearing:updated', { chatId: chat.id, ttlSeconds: ttl || null });
  return { chatId: chat.id, ttlSeconds: ttl || null };
});
route('GET', '/chats/:id/reactions/disabled', ({ user, params }) => ({ disabledEmojis: readableChat(params.id, user.id).disabledEmojis }));
route('PUT', '/chats/:id/reactions/disabled', ({ user, params, body }) => {
  const chat = memberChat(params.id, user.id);
  if (chat.type !== 'direct' && chat.type !== 'saved' && !S.isAdmin(chat, user.id)) fail(403, 'Only admins can do this');
  chat.disabledEmojis = Array.isArray(body.disabledEmojis) ? [...new Set(body.disabledEmojis.map(String))] : fail(400, 'disabledEmojis must be an array');
  chatChanged(chat);
  return { disabledEmojis: chat.disabledEmojis };
});
route('GET', '/chats/:id/service-events', ({ user, params, query }) => {
  const chat = readableChat(params.id, user.id);
  const since = Number(query.since || 0);
  const until = Number(query.until || Number.MAX_SAFE_INTEGER);
  return { events: chat.serviceEvents.filter((e) => e.createdAt >= since && e.createdAt <= until).map((e) => ({ ...e, createdAt: S.iso(e.createdAt) })) };
});

// ---- messages ----
route('GET', '/chats/:id/messages', ({ user, params, query }) => {
  const chat = readableChat(params.id, user.id);
  const all = S.visibleMessages(chat);
  const limit = Math.max(1, Math.min(200, Number(query.limit) || 50));
  const idx = (mid) => { const i = all.findIndex((m) => m.id === mid); if (i < 0) fail(404, 'Message not found'); return i; };
  let start;
  if (query.before) start = Math.max(0, idx(query.before) - limit);
  else if (query.after) start = idx(query.after) + 1;
  else if (query.around) start = Math.max(0, idx(query.around) - Math.floor(limit / 2));
  else if (query.at) { const t = Number(query.at); start = all.findIndex((m) => m.createdAt >= t); if (start < 0) start = all.length; }
  else if (query.afterTime) { const t = Number(query.afterTime); start = all.findIndex((m) => m.createdAt > t); if (start < 0) start = all.length; }
  else if (query.beforeTime) { const t = Number(query.beforeTime); let end = all.findIndex((m) => m.createdAt >= t); if (end < 0) end = all.length; start = Math.max(0, end - limit); }
  else if (query.page) start = Math.max(0, all.length - limit * Math.max(1, Number(query.page)));
  else start = Math.max(0, all.length - limit);
  let end = Math.min(all.length, start + limit);
  if (query.before) end = idx(query.before);
  const page = all.slice(start, end);
  return { messages: page.map((m) => S.messageJson(m, user.id)), hasOlder: start > 0, hasNewer: end < all.length };
});
route('POST', '/chats/:id/messages', ({ user, params, body }) => {
  const chat = memberChat(params.id, user.id);
  const crid = body.clientRequestId;
  const prior = crid && byRequest.get(user.id + ':' + crid);
  if (prior && db.messages.has(prior) && !db.messages.get(prior).deleted) return S.messageJson(db.messages.get(prior), user.id);
  checkCanPost(chat, user);
  const { message } = postMessage(chat, user, contentFromBody(body, user.id), { clientRequestId: crid, replyToMessageId: S.blank(body.replyToMessageId) ? null : body.replyToMessageId });
  return { $status: 201, body: S.messageJson(message, user.id) };
});
route('GET', '/chats/:id/messages/pinned', ({ user, params }) => ({
  messages: S.visibleMessages(readableChat(params.id, user.id)).filter((m) => m.isPinned).map((m) => S.messageJson(m, user.id)) }));
route('GET', '/chats/:id/messages/search', ({ user, params, query }) => {
  const q = S.str(query.q).trim().toLowerCase();
  const limit = Math.max(1, Math.min(200, Number(query.limit) || 50));
  const hits = q ? S.visibleMessages(readableChat(params.id, user.id)).filter((m) => !m.iv && S.str(m.text).toLowerCase().includes(q)) : [];
  return { messages: hits.slice(-limit).map((m) => S.messageJson(m, user.id)) };
});
route('PATCH', '/messages/:id', ({ user, params, body }) => {
  const m = messageOr404(params.id, user.id);
  if (m.senderId !== user.id) fail(403, 'Only the sender can edit this message');
  if (S.blank(body.text)) fail(400, 'Message text is empty');
  m.text = String(body.text);
  m.iv = S.blank(body.iv) ? null : String(body.iv);
  m.encryptedText = m.iv ? m.text : null;
  m.isEdited = true;
  emitTo(S.memberIds(db.chats.get(m.chatId)), 'message:edited', { chatId: m.chatId, messageId: m.id, text: m.text, iv: m.iv });
  return S.messageJson(m, user.id);
});
route('DELETE', '/messages/:id', ({ user, params }) => {
  const m = messageOr404(params.id, user.id);
  const chat = db.chats.get(m.chatId);
  if (m.senderId !== user.id && !((chat.type === 'group' || chat.type === 'channel') && S.isAdmin(chat, user.id))) fail(403, 'You cannot delete this message');
  m.deleted = true;
  chat.messageIds = chat.messageIds.filter((x) => x !== m.id);
  emitTo(S.memberIds(chat), 'message:deleted', { chatId: chat.id, messageId: m.id });
  if (m.isPinned) chatChanged(chat);
  return { ok: true };
});
route('PUT', '/messages/:id/pin', ({ user, params, body }) => {
  const m = messageOr404(params.id, user.id);
  const chat = memberChat(m.chatId, user.id);
  if (chat.type !== 'direct' && chat.type !== 'saved' && !S.isAdmin(chat, user.id)) fail(403, 'Only admins can pin messages');
  m.isPinned = !!body.isPinned;
  chatChanged(chat);
  return S.messageJson(m, user.id);
});
route('POST', '/messages/:id/reactions', ({ user, params, body }) => {
  const m = messageOr404(params.id, user.id);
  const chat = memberChat(m.chatId, user.id);
  const emoji = S.str(body.emoji).trim();
  if (!emoji) fail(400, 'emoji is required');
  if (chat.disabledEmojis.includes(emoji)) fail(403, 'This reaction is disabled in this chat');
  if (!m.reactions.has(emoji)) m.reactions.set(emoji, new Set());
  const set = m.reactions.get(emoji);
  if (set.has(user.id)) set.delete(user.id); else set.add(user.id);
  if (!set.size) m.reactions.delete(emoji);
  const reactions = S.reactionsJson(m);
  emitTo(S.memberIds(chat), 'reaction:updated', { chatId: chat.id, messageId: m.id, reactions });
  return { messageId: m.id, reactions };
});
route('POST', '/messages/:id/forward', ({ user, params, body }) => {
  const m = messageOr404(params.id, user.id);
  const target = memberChat(S.str(body.targetChatId), user.id);
  checkCanPost(target, user);
  const content = { contentType: m.contentType, text: m.text, iv: m.iv, encryptedText: m.encryptedText, mediaUrl: m.mediaUrl,
    mediaType: m.mediaType, mediaName: m.mediaName, isRoundVideo: m.isRoundVideo, sticker: m.sticker, location: m.location, pollId: null };
  if (m.pollId) {
    const p = db.polls.get(m.pollId);
    const copy = { ...p, id: S.id(), creatorId: user.id, isClosed: false, options: p.options.map((o) => ({ id: S.id(), text: o.text, votes: new Set() })) };
    db.polls.set(copy.id, copy);
    content.pollId = copy.id;
  }
  const forwardedFrom = m.forwardedFrom || { senderName: S.displayName(db.users.get(m.senderId)), text: m.iv ? null : m.text };
  const { message } = postMessage(target, user, content, { clientRequestId: body.clientRequestId, forwardedFrom });
  return { $status: 201, body: S.messageJson(message, user.id) };
});
route('POST', '/chats/:id/read', ({ user, params, body }) => {
  const chat = memberChat(params.id, user.id);
  const ids = Array.isArray(body.messageIds) ? body.messageIds.slice(0, 200) : fail(400, 'messageIds must be an array');
  const bySender = new Map();
  let updated = 0;
  for (const mid of ids) {
    const m = db.messages.get(mid);
    if (!m || m.chatId !== chat.id || m.deleted || m.senderId === user.id || m.readBy.has(user.id)) continue;
    m.readBy.add(user.id);
    updated++;
    if (user.prefs.readReceipts) {
      m.receiptBy.add(user.id);
      if (!bySender.has(m.senderId)) bySender.set(m.senderId, []);
      bySender.get(m.senderId).push(m.id);
    }
  }
  for (const [sender, messageIds] of bySender) emitTo([sender], 'messages:read', { chatId: chat.id, messageIds, readerId: user.id });
  return { updated, unreadCount: S.unreadCount(chat, user.id) };
});

// ---- polls ----
function pollAccess(pollId, uid) {
  const p = db.polls.get(pollId) || fail(404, 'Poll not found');
  const m = messageOr404(p.messageId, uid);
  return { p, m, chat: memberChat(m.chatId, uid) };
}
const pollChanged = (p, m, chat) => emitTo(S.memberIds(chat), 'poll:updated', (uid) => ({ chatId: chat.id, messageId: m.id, poll: S.pollJson(p, uid) }));
route('POST', '/polls/:id/vote', ({ user, params, body }) => {
  const { p, m, chat } = pollAccess(params.id, user.id);
  if (p.isClosed) fail(409, 'This poll is closed');
  const chosen = Array.isArray(body.optionIds) ? [...new Set(body.optionIds.map(String))] : fail(400, 'optionIds must be an array');
  if (!p.allowsMultiple && chosen.length > 1) fail(400, 'This poll allows one answer');
  if (chosen.some((o) => !p.options.some((x) => x.id === o))) fail(400, 'Unknown option');
  for (const o of p.options) { if (chosen.includes(o.id)) o.votes.add(user.id); else o.votes.delete(user.id); }
  pollChanged(p, m, chat);
  return S.pollJson(p, user.id);
});
route('POST', '/polls/:id/close', ({ user, params }) => {
  const { p, m, chat } = pollAccess(params.id, user.id);
  if (p.creatorId !== user.id && !S.isAdmin(chat, user.id)) fail(403, 'Only the creator can close this poll');
  p.isClosed = true;
  pollChanged(p, m, chat);
  return S.pollJson(p, user.id);
});

// ---- scheduled messages ----
const scheduledOf = (chatId, uid) => [...db.scheduled.values()].filter((s) => s.chatId === chatId && s.senderId === uid).sort((a, b) => a.scheduledAt - b.scheduledAt);
const scheduledChanged = (s) => emitTo([s.senderId], 'scheduled:updated', { chatId: s.chatId });
route('POST', '/chats/:id/scheduled', ({ user, params, body }) => {
  const chat = memberChat(params.id, user.id);
  const crid = S.blank(body.clientRequestId) ? null : String(body.clientRequestId);
  const prior = crid && [...db.scheduled.values()].find((s) => s.senderId === user.id && s.clientRequestId === crid);
  if (prior) return { id: prior.id };
  const at = Date.parse(body.scheduledAt);
  if (!Number.isFinite(at)) fail(400, 'scheduledAt must be an ISO time');
  if (at <= S.now()) fail(410, 'The scheduled time has already passed');
  checkCanPost(chat, user);
  const s = { id: S.id(), chatId: chat.id, senderId: user.id, clientRequestId: crid, scheduledAt: at, createdAt: S.now(),
    content: contentFromBody(body, user.id), replyToMessageId: S.blank(body.replyToMessageId) ? null : body.replyToMessageId };
  db.scheduled.set(s.id, s);
  scheduledChanged(s);
  return { $status: 201, body: { id: s.id } };
});
route('GET', '/chats/:id/scheduled', ({ user, params }) => {
  memberChat(params.id, user.id);
  return { items: scheduledOf(params.id, user.id).map((s) => ({ id: s.id, scheduledAt: S.iso(s.scheduledAt), createdAt: S.iso(s.createdAt),
    text: s.content.text, iv: s.content.iv, contentType: s.content.contentType, mediaUrl: s.content.mediaUrl })) };
});
route('GET', '/chats/:id/scheduled/messages', ({ user, params }) => {
  memberChat(params.id, user.id);
  return { messages: scheduledOf(params.id, user.id).map((s) => {
    const preview = { id: s.id, chatId: s.chatId, senderId: s.senderId, clientRequestId: s.clientRequestId, ...s.content, replyToMessageId: s.replyToMessageId,
      forwardedFrom: null, isPinned: false, isEdited: false, mentionedUserIds: [], reactions: new Map(), readBy: new Set(), receiptBy: new Set(),
      commentCount: 0, createdAt: s.scheduledAt, expiresAt: null };
    return S.messageJson(preview, user.id);
  }) };
});
function ownScheduled(sid, uid) {
  const s = db.scheduled.get(sid);
  if (!s || s.senderId !== uid) fail(404, 'Scheduled message not found');
  return s;
}
route('PATCH', '/scheduled/:id', ({ user, params, body }) => {
  const s = ownScheduled(params.id, user.id);
  const at = Date.parse(body.scheduledAt);
  if (!Number.isFinite(at) || at <= S.now()) fail(400, 'scheduledAt must be a future ISO time');
  s.scheduledAt = at;
  scheduledChanged(s);
  return { ok: true };
});
route('DELETE', '/scheduled/:id', ({ user, params }) => {
  const s = ownScheduled(params.id, user.id);
  db.scheduled.delete(s.id);
  scheduledChanged(s);
  return { ok: true };
});

// ---- direct chats, groups ----
function openDirect(user, peer) {
  let chat = S.findDirect(user.id, peer.id);
  if (chat) return chat;
  if (peer.id !== user.id) {
    const reason = directWriteBlock(user, peer);
    if (reason) fail(403, reason);
  }
  chat = S.newChat(peer.id === user.id ? 'saved' : 'direct', {});
  S.addMember(chat, user.id);
  S.addMember(chat, peer.id);
  emitTo(S.memberIds(chat), 'chat:created', { chatId: chat.id });
  return chat;
}
route('POST', '/chats/direct', ({ user, body }) => {
  const peer = body.userId ? db.users.get(String(body.userId)) : S.userByName(S.normName(body.username));
  if (!peer) fail(404, 'User not found');
  return { chatId: openDirect(user, peer).id };
});
function inviteAllowed(target, actorId) {
  return target.prefs.invites === 'everyone' || (target.prefs.invites === 'contacts' && target.contacts.has(actorId));
}
function createGroupLike(type, user, body) {
  if (S.blank(body.name)) fail(400, 'Name is required');
  const username = S.blank(body.username) ? null : S.normName(body.username);
  if (username) checkChatUsername(username, null);
  const chat = S.newChat(type, { name: String(body.name).trim(), avatar: S.blank(body.avatar) ? '' : body.avatar,
    description: S.blank(body.description) ? null : String(body.description), ownerId: user.id, isPublic: !!body.isPublic || !!username,
    allowSelfSubscribe: type === 'channel' ? body.allowSelfSubscribe !== false : false, commentsEnabled: body.commentsEnabled !== false,
    username, authorIds: Array.isArray(body.authorIds) ? body.authorIds : [] });
  S.addMember(chat, user.id, 'owner');
  for (const mid of Array.isArray(body.memberIds) ? body.memberIds : body.authorIds || []) {
    const u = db.users.get(mid);
    if (!u || u.id === user.id || u.blocked.has(user.id)) continue;
    if (!inviteAllowed(u, user.id)) fail(403, `${S.displayName(u)} does not accept group invites`);
    S.addMember(chat, u.id);
    S.serviceEvent(chat, 'member_added', user.id, u.id);
    S.adminAction(chat, 'member_added', user.id, u.id);
  }
  emitTo(S.memberIds(chat), 'chat:created', { chatId: chat.id });
  return { chatId: chat.id };
}
function checkChatUsername(name, chatId) {
  if (!USERNAME_RE.test(name)) fail(400, 'Username must be 3-32 characters: a-z, 0-9 or _');
  for (const c of db.chats.values()) if (c.username === name && c.id !== chatId) fail(409, 'This link is already taken');
  if (S.userByName(name)) fail(409, 'This link is already taken');
}
route('POST', '/groups', ({ user, body }) => ({ $status: 201, body: createGroupLike('group', user, body) }));
route('POST', '/channels', ({ user, body }) => ({ $status: 201, body: createGroupLike('channel', user, body) }));
route('GET', '/groups/search', ({ user, query }) => {
  const q = S.normName(query.q);
  const results = q ? [...db.chats.values()].filter((c) => (c.type === 'group' || c.type === 'channel') && c.isPublic
    && ((c.username || '').startsWith(q) || c.name.toLowerCase().includes(q))).slice(0, 50) : [];
  return { results: results.map((c) => ({ id: c.id, chatId: c.id, username: c.username, name: c.name, avatarUrl: c.avatar || null,
    description: c.description, membersCount: c.members.size, isChannel: c.type === 'channel', isMember: c.members.has(user.id) })) };
});
route('PATCH', '/groups/:id', ({ user, params, body }) => {
  const chat = adminChat(params.id, user.id);
  const change = (key, type, value) => { if (chat[key] !== value) { S.adminAction(chat, type, user.id, null, chat[key], value); chat[key] = value; } };
  if (!S.blank(body.name)) change('name', 'chat_renamed', String(body.name).trim());
  if (body.avatar !== undefined && body.avatar !== null) change('avatar', 'chat_avatar_changed', S.str(body.avatar));
  if (body.description !== undefined && body.description !== null) change('description', 'chat_description_changed', S.str(body.description) || null);
  if (body.username !== undefined && body.username !== null) {
    const name = S.normName(body.username) || null;
    if (name) checkChatUsername(name, chat.id);
    change('username', 'chat_username_changed', name);
  }
  if (typeof body.isPublic === 'boolean') change('isPublic', 'chat_public_access_changed', body.isPublic);
  if (typeof body.allowSelfSubscribe === 'boolean') chat.allowSelfSubscribe = body.allowSelfSubscribe;
  if (typeof body.commentsEnabled === 'boolean') chat.commentsEnabled = body.commentsEnabled;
  chatChanged(chat);
  return { ok: true };
});
const memberJson = (chat, uid) => {
  const u = db.users.get(uid);
  const mem = chat.members.get(uid);
  return { id: uid, userId: uid, username: u ? u.username : '', displayName: S.displayName(u), avatarUrl: u ? u.avatar || null : null,
    role: mem.role, joinedAt: S.iso(mem.joinedAt), isOnline: !!u && S.isOnline(u), lastSeenAt: u ? S.showLastSeen(u) : null,
    mutedUntil: mem.mutedUntil && mem.mutedUntil > S.now() ? S.iso(mem.mutedUntil) : null };
};
route('GET', '/groups/:id/members', ({ user, params }) => {
  const chat = readableChat(params.id, user.id);
  const rank = { owner: 0, admin: 1, member: 2 };
  return { members: S.memberIds(chat).sort((a, b) => rank[chat.members.get(a).role] - rank[chat.members.get(b).role]).map((m) => memberJson(chat, m)) };
});
route('POST', '/groups/:id/members', ({ user, params, body }) => {
  const chat = memberChat(params.id, user.id);
  if (!S.isAdmin(chat, user.id) && !(chat.type === 'group' && chat.permissionsBitmap & 2)) fail(403, 'Only admins can add members');
  const u = db.users.get(S.str(body.userId)) || fail(404, 'User not found');
  if (chat.members.has(u.id)) return { ok: true };
  if (chat.banned.has(u.id)) fail(403, 'This user is blocked in this chat');
  if (u.blocked.has(user.id) || !inviteAllowed(u, user.id)) fail(403, `${S.displayName(u)} does not accept group invites`);
  S.addMember(chat, u.id);
  S.serviceEvent(chat, 'member_added', user.id, u.id);
  S.adminAction(chat, 'member_added', user.id, u.id);
  emitTo([u.id], 'chat:created', { chatId: chat.id });
  chatChanged(chat);
  return { ok: true };
});
function removeMember(chat, actorId, uid, type) {
  const targetRole = S.roleOf(chat, uid);
  if (!targetRole) fail(404, 'Not a member');
  if (targetRole === 'owner') fail(403, 'The owner cannot be removed');
  if (targetRole === 'admin' && S.roleOf(chat, actorId) !== 'owner') fail(403, 'Only the owner can remove admins');
  chat.members.delete(uid);
  chat.authorIds.delete(uid);
  S.serviceEvent(chat, 'member_removed', actorId, uid);
  S.adminAction(chat, type, actorId, uid);
  emitTo([uid], 'chat:updated', { chatId: chat.id });
  chatChanged(chat);
}
route('DELETE', '/groups/:id/members/:userId', ({ user, params }) => {
  removeMember(adminChat(params.id, user.id), user.id, params.userId, 'member_removed');
  return { ok: true };
});
route('PUT', '/groups/:id/members/:userId/admin', ({ user, params, body }) => {
  const chat = memberChat(params.id, user.id);
  if (S.roleOf(chat, user.id) !== 'owner') fail(403, 'Only the owner can change admins');
  const mem = chat.members.get(params.userId) || fail(404, 'Not a member');
  if (mem.role === 'owner') fail(400, 'The owner is always an admin');
  const next = body.isAdmin ? 'admin' : 'member';
  if (mem.role !== next) S.adminAction(chat, body.isAdmin ? 'member_promoted' : 'member_demoted', user.id, params.userId);
  mem.role = next;
  chatChanged(chat);
  return { ok: true };
});
route('POST', '/groups/:id/members/:userId/mute', ({ user, params, body }) => {
  const chat = adminChat(params.id, user.id);
  const mem = chat.members.get(params.userId) || fail(404, 'Not a member');
  if (mem.role !== 'member') fail(403, 'Admins cannot be muted');
  const minutes = Number(body.minutes) || 0;
  mem.mutedUntil = minutes > 0 ? S.now() + minutes * 60000 : null;
  S.adminAction(chat, minutes > 0 ? 'member_muted' : 'member_unmuted', user.id, params.userId, null, mem.mutedUntil ? S.iso(mem.mutedUntil) : null);
  chatChanged(chat);
  return { ok: true, mutedUntil: S.iso(mem.mutedUntil) };
});
route('GET', '/groups/:id/blocked', ({ user, params }) => {
  const chat = adminChat(params.id, user.id);
  return { members: [...chat.banned].map(([uid, b]) => {
    const u = db.users.get(uid);
    return { id: uid, userId: uid, username: u ? u.username : '', displayName: S.displayName(u), avatarUrl: u ? u.avatar || null : null,
      blockedAt: S.iso(b.blockedAt), reason: b.reason };
  }) };
});
route('POST', '/groups/:id/blocked/:userId', ({ user, params, body }) => {
  const chat = adminChat(params.id, user.id);
  if (!db.users.has(params.userId) || params.userId === user.id) fail(404, 'User not found');
  if (chat.members.has(params.userId)) removeMember(chat, user.id, params.userId, 'member_banned');
  else S.adminAction(chat, 'member_banned', user.id, params.userId);
  chat.banned.set(params.userId, { blockedAt: S.now(), reason: S.blank(body.reason) ? null : String(body.reason) });
  return { ok: true };
});
route('DELETE', '/groups/:id/blocked/:userId', ({ user, params }) => {
  const chat = adminChat(params.id, user.id);
  if (chat.banned.delete(params.userId)) S.adminAction(chat, 'member_unbanned', user.id, params.userId);
  return { ok: true };
});
route('GET', '/groups/:id/permissions', ({ user, params }) => {
  const chat = memberChat(params.id, user.id);
  return { permissionsBitmap: chat.permissionsBitmap, slowModeSeconds: chat.slowModeSeconds };
});
route('PUT', '/groups/:id/permissions', ({ user, params, body }) => {
  const chat = adminChat(params.id, user.id);
  const bitmap = Number(body.permissionsBitmap);
  const slow = Number(body.slowModeSeconds || 0);
  if (!Number.isInteger(bitmap) || bitmap < 0 || !Number.isInteger(slow) || slow < 0) fail(400, 'Invalid permissions');
  S.adminAction(chat, 'chat_permissions_changed', user.id, null, String(chat.permissionsBitmap), String(bitmap), { slowModeSeconds: slow });
  chat.permissionsBitmap = bitmap;
  chat.slowModeSeconds = slow;
  chatChanged(chat);
  return { permissionsBitmap: bitmap, slowModeSeconds: slow };
});
const actionUser = (uid) => { const u = db.users.get(uid); return uid ? { id: uid, username: u ? u.username : '', displayName: S.displayName(u), avatarUrl: u ? u.avatar || null : null } : null; };
route('GET', '/groups/:id/actions', ({ user, params, query }) => {
  const chat = adminChat(params.id, user.id);
  const limit = Math.max(1, Math.min(200, Number(query.limit) || 50));
  return { actions: chat.actions.slice(-limit).reverse().map((a) => ({ id: a.id, chatId: a.chatId, actionType: a.actionType, actor: actionUser(a.actorId),
    target: actionUser(a.targetId), oldValue: a.oldValue, newValue: a.newValue, metadata: a.metadata, createdAt: S.iso(a.createdAt) })) };
});
const inviteJson = (chat) => ({ token: chat.inviteToken, url: `${LINK_ORIGIN}/g/${chat.inviteToken}` });
route('GET', '/groups/:id/invite-link', ({ user, params }) => {
  const chat = adminChat(params.id, user.id);
  if (!chat.inviteToken) fail(404, 'No invite link');
  return inviteJson(chat);
});
route('POST', '/groups/:id/invite-link', ({ user, params }) => {
  const chat = adminChat(params.id, user.id);
  chat.inviteToken = S.token43().slice(0, 22);
  S.adminAction(chat, 'chat_invite_link_created', user.id);
  return inviteJson(chat);
});
route('DELETE', '/groups/:id/invite-link', ({ user, params }) => {
  const chat = adminChat(params.id, user.id);
  if (chat.inviteToken) S.adminAction(chat, 'chat_invite_link_revoked', user.id);
  chat.inviteToken = null;
  return { ok: true };
});
function join(chat, user) {
  if (chat.banned.has(user.id)) fail(403, 'You are blocked in this chat');
  if (!chat.members.has(user.id)) {
    S.addMember(chat, user.id);
    S.serviceEvent(chat, 'member_joined', user.id);
    S.adminAction(chat, 'member_joined', user.id);
    emitTo([user.id], 'chat:created', { chatId: chat.id });
    chatChanged(chat);
  }
  return { chatId: chat.id };
}
route('POST', '/invite-links/:token/join', ({ user, params }) => {
  const chat = [...db.chats.values()].find((c) => c.inviteToken && c.inviteToken === params.token) || fail(410, 'This invite link is no longer valid');
  return join(chat, user);
});
function joinPublic(chatId, user) {
  const chat = chatOr404(chatId);
  if (chat.type !== 'group' && chat.type !== 'channel') fail(404, 'Chat not found');
  if (!chat.members.has(user.id) && !chat.isPublic && !(chat.type === 'channel' && chat.allowSelfSubscribe)) fail(403, 'This chat is private');
  return join(chat, user);
}
route('POST', '/groups/:id/join', ({ user, params }) => joinPublic(params.id, user));
route('POST', '/channels/:id/subscribe', ({ user, params }) => joinPublic(params.id, user));
function leave(chatId, user) {
  const chat = memberChat(chatId, user.id);
  if (chat.type !== 'group' && chat.type !== 'channel') fail(400, 'Only groups and channels can be left');
  if (S.roleOf(chat, user.id) === 'owner') {
    const heir = S.memberIds(chat).find((m) => m !== user.id && S.roleOf(chat, m) === 'admin') || S.memberIds(chat).find((m) => m !== user.id);
    if (!heir) { db.chats.delete(chat.id); emitTo([user.id], 'chat:updated', { chatId: chat.id }); return { ok: true }; }
    chat.members.get(heir).role = 'owner';
    chat.ownerId = heir;
  }
  chat.members.delete(user.id);
  chat.authorIds.delete(user.id);
  S.serviceEvent(chat, 'member_left', user.id);
  S.adminAction(chat, 'member_left', user.id);
  emitTo([user.id], 'chat:updated', { chatId: chat.id });
  chatChanged(chat);
  return { ok: true };
}
route('POST', '/groups/:id/leave', ({ user, params }) => leave(params.id, user));
route('POST', '/channels/:id/leave', ({ user, params }) => leave(params.id, user));

// ---- channels ----
function channelByIdOrName(key) {
  const chat = db.chats.get(key) || [...db.chats.values()].find((c) => c.username && c.username === S.normName(key));
  if (!chat || chat.type !== 'channel') fail(404, 'Channel not found');
  return chat;
}
route('GET', '/channels/:id/preview', ({ user, params }) => {
  const chat = channelByIdOrName(params.id);
  if (!chat.isPublic && !chat.members.has(user.id) && !chat.allowSelfSubscribe) fail(404, 'Channel not found');
  return { id: chat.id, chatId: chat.id, name: chat.name, avatarUrl: chat.avatar || null, description: chat.description, username: chat.username,
    membersCount: chat.members.size, allowSelfSubscribe: chat.allowSelfSubscribe, isMember: chat.members.has(user.id), isAdmin: S.isAdmin(chat, user.id) };
});
route('GET', '/channels/:id/preview/messages', ({ user, params }) => {
  const chat = channelByIdOrName(params.id);
  if (!chat.isPublic && !chat.members.has(user.id)) fail(403, 'This channel is private');
  return { messages: S.visibleMessages(chat).slice(-50).map((m) => S.messageJson(m, user.id)) };
});
route('GET', '/channels/:id/stats', ({ user, params }) => {
  const chat = adminChat(params.id, user.id);
  const posts = S.visibleMessages(chat);
  const week = S.now() - 7 * 24 * 3600 * 1000;
  const roles = [...chat.members.values()].map((m) => m.role);
  return { subscriberCount: chat.members.size, ownerCount: roles.filter((r) => r === 'owner').length,
    authorCount: new Set([...S.memberIds(chat).filter((m) => S.roleOf(chat, m) === 'admin'), ...[...chat.authorIds].filter((a) => chat.members.has(a))]).size,
    postCount: posts.length, postsLast7Days: posts.filter((m) => m.createdAt >= week).length,
    postsReadAtLeastOnce: posts.filter((m) => m.readBy.size > 0).length, lastPostAt: posts.length ? S.iso(posts[posts.length - 1].createdAt) : null };
});
function activeBan(chat, uid) {
  const ban = chat.commentBans.get(uid);
  if (ban && ban.bannedUntil && ban.bannedUntil <= S.now()) { chat.commentBans.delete(uid); return null; }
  return ban || null;
}
function commentSettings(chat, uid) {
  const ban = activeBan(chat, uid);
  const member = chat.members.has(uid);
  return { commentsEnabled: chat.commentsEnabled, ...chat.commentSettings, isMember: member, canManage: S.isAdmin(chat, uid),
    canComment: chat.commentsEnabled && (member || chat.isPublic) && !ban, isBanned: !!ban, banReason: ban ? ban.reason : null,
    bannedUntil: ban ? S.iso(ban.bannedUntil) : null };
}
route('GET', '/channels/:id/comment-settings', ({ user, params }) => commentSettings(readableChannel(params.id, user.id), user.id));
route('PUT', '/channels/:id/comment-settings', ({ user, params, body }) => {
  const chat = adminChat(params.id, user.id);
  if (typeof body.commentsEnabled === 'boolean') chat.commentsEnabled = body.commentsEnabled;
  for (const k of Object.keys(chat.commentSettings)) if (typeof body[k] === 'boolean') chat.commentSettings[k] = body[k];
  chatChanged(chat);
  return commentSettings(chat, user.id);
});
function readableChannel(chatId, uid) {
  const chat = readableChat(chatId, uid);
  if (chat.type !== 'channel') fail(404, 'Channel not found');
  return chat;
}
const banJson = (chat, uid) => {
  const b = chat.commentBans.get(uid);
  const u = db.users.get(uid);
  return { userId: uid, username: u ? u.username : '', displayName: S.displayName(u), avatarUrl: u ? u.avatar || null : null, reason: b.reason,
    bannedUntil: S.iso(b.bannedUntil), createdAt: S.iso(b.createdAt), createdBy: b.createdBy, createdByName: S.displayName(db.users.get(b.createdBy)) };
};
route('GET', '/channels/:id/comment-bans', ({ user, params }) => {
  const chat = adminChat(params.id, user.id);
  return { bans: [...chat.commentBans.keys()].filter((uid) => activeBan(chat, uid)).map((uid) => banJson(chat, uid)) };
});
route('POST', '/channels/:id/comment-bans', ({ user, params, body }) => {
  const chat = adminChat(params.id, user.id);
  const target = db.users.get(S.str(body.userId)) || fail(404, 'User not found');
  if (S.isAdmin(chat, target.id)) fail(403, 'Admins cannot be banned from comments');
  const until = S.blank(body.bannedUntil) ? null : Date.parse(body.bannedUntil);
  if (until !== null && !Number.isFinite(until)) fail(400, 'bannedUntil must be an ISO time');
  chat.commentBans.set(target.id, { reason: S.blank(body.reason) ? null : String(body.reason), bannedUntil: until, createdAt: S.now(), createdBy: user.id });
  return banJson(chat, target.id);
});
route('DELETE', '/channels/:id/comment-bans/:userId', ({ user, params }) => {
  adminChat(params.id, user.id).commentBans.delete(params.userId);
  return { ok: true };
});
function commentJson(c, uid) {
  const u = db.users.get(c.authorUserId);
  return { id: c.id, channelId: c.channelId, postMessageId: c.postMessageId, authorUserId: c.authorUserId, authorMode: 'user',
    contentType: c.contentType, text: c.text, mediaUrl: c.mediaUrl, mediaType: c.mediaType, mediaName: c.mediaName, sticker: c.sticker,
    createdAt: S.iso(c.createdAt), isEdited: c.isEdited, senderName: S.displayName(u), senderAvatarUrl: u ? u.avatar || null : null, isMine: c.authorUserId === uid };
}
function channelPost(channelId, postId, uid) {
  const chat = readableChannel(channelId, uid);
  const post = db.messages.get(postId);
  if (!post || post.chatId !== chat.id || post.deleted) fail(404, 'Post not found');
  return { chat, post };
}
const postComments = (postId) => [...db.comments.values()].filter((c) => c.postMessageId === postId).sort((a, b) => a.createdAt - b.createdAt);
function commentsChanged(chat, post) {
  post.commentCount = postComments(post.id).length;
  emitTo(S.memberIds(chat), 'channel:post-comments:updated', { chatId: chat.id, postMessageId: post.id, commentCount: post.commentCount });
}
route('GET', '/channels/:id/posts/:postId/comments', ({ user, params }) => {
  const { post } = channelPost(params.id, params.postId, user.id);
  const list = postComments(post.id);
  return { comments: list.map((c) => commentJson(c, user.id)), commentCount: list.length };
});
route('POST', '/channels/:id/posts/:postId/comments', ({ user, params, body }) => {
  const { chat, post } = channelPost(params.id, params.postId, user.id);
  const settings = commentSettings(chat, user.id);
  if (!settings.canComment) fail(403, settings.isBanned ? 'You are banned from commenting' : 'Comments are off');
  const c = { id: S.id(), channelId: chat.id, postMessageId: post.id, authorUserId: user.id, contentType: 'text', text: S.blank(body.text) ? null : String(body.text),
    mediaUrl: null, mediaType: null, mediaName: null, sticker: null, createdAt: S.now(), isEdited: false };
  if (!S.blank(body.stickerId)) {
    if (!settings.allowSticker) fail(403, 'Stickers are not allowed in comments');
    c.sticker = stickerPayload(body.stickerId, body.stickerPackId || body.packId);
    c.contentType = 'sticker';
  } else if (!S.blank(body.mediaUrl)) {
    const kind = /round/.test(S.str(body.mediaType)) ? 'RoundVideo' : { image: 'Image', video: 'Video', audio: 'Audio', file: 'File' }[fileKind(body.mediaType)];
    if (!settings['allow' + kind]) fail(403, 'This kind of attachment is not allowed in comments');
    Object.assign(c, { mediaUrl: String(body.mediaUrl), mediaType: body.mediaType || null, mediaName: body.mediaName || null, contentType: 'media' });
  } else if (!c.text) fail(400, 'Comment is empty');
  db.comments.set(c.id, c);
  commentsChanged(chat, post);
  return { $status: 201, body: { comment: commentJson(c, user.id), commentCount: post.commentCount } };
});
function commentOr404(channelId, commentId) {
  const c = db.comments.get(commentId);
  if (!c || c.channelId !== channelId) fail(404, 'Comment not found');
  return c;
}
route('PATCH', '/channels/:id/comments/:commentId', ({ user, params, body }) => {
  readableChannel(params.id, user.id);
  const c = commentOr404(params.id, params.commentId);
  if (c.authorUserId !== user.id) fail(403, 'Only the author can edit this comment');
  if (S.blank(body.text)) fail(400, 'Comment is empty');
  c.text = String(body.text);
  c.isEdited = true;
  return { comment: commentJson(c, user.id), commentCount: postComments(c.postMessageId).length };
});
route('DELETE', '/channels/:id/comments/:commentId', ({ user, params }) => {
  const chat = readableChannel(params.id, user.id);
  const c = commentOr404(params.id, params.commentId);
  if (c.authorUserId !== user.id && !S.isAdmin(chat, user.id)) fail(403, 'You cannot delete this comment');
  db.comments.delete(c.id);
  const post = db.messages.get(c.postMessageId);
  if (post) commentsChanged(chat, post);
  return { ok: true, commentCount: post ? post.commentCount : 0 };
});

// ---- entity links ----
const chatBrief = (c) => ({ id: c.id, name: c.name, description: c.description, username: c.username, avatar: c.avatar || null,
  isChannel: c.type === 'channel', membersCount: c.members.size });
route('GET', '/resolve', ({ user, query }) => {
  let url;
  try { url = new URL(S.str(query.link)); } catch { fail(400, 'Invalid link'); }
  const [kind, value] = url.pathname.split('/').filter(Boolean);
  const userBrief = (u) => ({ id: u.id, username: u.username, displayName: S.displayName(u) });
  if (kind === 'u' && value) {
    const u = S.userByName(S.normName(value)) || fail(404, 'User not found');
    const existing = S.findDirect(user.id, u.id);
    return { target: { type: 'user', user: userBrief(u), existingChatId: existing ? existing.id : null, canMessage: u.id === user.id || !directWriteBlock(user, u) } };
  }
  const channelTarget = (c) => ({ target: { type: 'channel', chat: chatBrief(c), isMember: c.members.has(user.id), canPreview: !!c.isPublic } });
  if (kind === 'c' && value) {
    const c = [...db.chats.values()].find((x) => x.username === S.normName(value) && (x.type === 'channel' || x.type === 'group')) || fail(404, 'Not found');
    return channelTarget(c);
  }
  if ((kind === 'g' || kind === 'join') && value) {
    const c = [...db.chats.values()].find((x) => x.inviteToken === value) || fail(410, 'This invite link is no longer valid');
    return { target: { type: 'invite', chat: chatBrief(c), isMember: c.members.has(user.id), token: value } };
  }
  if (kind === 'call' && value) {
    const owner = db.users.get(db.callLinks.get(value));
    if (owner) return { target: { type: 'directCall', user: userBrief(owner) } };
    const invite = db.callInvites.get(value);
    const group = invite && db.chats.get(invite.groupId);
    if (!group || db.endedInstances.has(invite.callInstanceId)) fail(410, 'This call link is no longer valid');
    return { target: { type: 'groupCallInvite', groupName: group.name, isMember: group.members.has(user.id), groupId: group.id } };
  }
  const openChat = url.searchParams.get('openChat');
  if (openChat) {
    const c = readableChat(openChat, user.id);
    return { target: { type: 'chat', chat: { ...chatBrief(c), name: S.chatJson(c, user.id).name } } };
  }
  const joinChannel = url.searchParams.get('joinChannel');
  if (joinChannel) return channelTarget(readableChat(joinChannel, user.id));
  fail(404, 'Unknown link');
});

// ---- timers: disappearing messages and scheduled delivery ----
function tick() {
  const t = S.now();
  for (const chat of db.chats.values()) {
    for (const mid of chat.messageIds) {
      const m = db.messages.get(mid);
      if (m && m.expiresAt && m.expiresAt <= t && !m.deleted) {
        m.deleted = true;
        emitTo(S.memberIds(chat), 'message:expired', { chatId: chat.id, messageId: m.id });
      }
    }
    chat.messageIds = chat.messageIds.filter((mid) => db.messages.get(mid) && !db.messages.get(mid).deleted);
  }
  for (const s of [...db.scheduled.values()]) {
    if (s.scheduledAt > t) continue;
    db.scheduled.delete(s.id);
    const chat = db.chats.get(s.chatId);
    const user = db.users.get(s.senderId);
    try {
      if (!chat || !user) fail(410, 'Chat is gone');
      checkCanPost(chat, user);
      const { message } = postMessage(chat, user, s.content, { clientRequestId: s.clientRequestId, replyToMessageId: s.replyToMessageId });
      emitTo([user.id], 'scheduled:sent', { chatId: s.chatId, messageId: message.id, scheduledId: s.id });
    } catch (e) {
      if (user) emitTo([user.id], 'scheduled:failed', { chatId: s.chatId, reason: e.message, scheduledId: s.id });
    }
    if (user) emitTo([user.id], 'scheduled:updated', { chatId: s.chatId });
  }
}
setInterval(tick, 1000).unref();

module.exports = { openDirect };
