// Replaces the Elsalor backend for runs and tests here: 1:1 call signalling and group-call rooms over
// Socket.IO, call history, incoming-call check, LiveKit access tokens, call links and group-call invites.
'use strict';
const { route } = require('./server');
const S = require('./state');
const { db, fail, emitTo } = S;

const LINK_ORIGIN = process.env.LINK_ORIGIN || 'https://messenger.example';
const RING_MS = Number(process.env.CALL_RING_SECONDS || 30) * 1000;
const LIVEKIT_URL = process.env.LIVEKIT_URL || 'ws://127.0.0.1:7880';
const LIVEKIT_KEY = process.env.LIVEKIT_API_KEY || 'devkey';
const LIVEKIT_SECRET = process.env.LIVEKIT_API_SECRET || 'secret';

// ---- history ----
function record(uid, call, outcome, opts = {}) {
  const u = db.users.get(uid);
  const otherId = uid === call.callerId ? call.calleeId : call.callerId;
  const other = db.users.get(otherId);
  if (!u) return;
  u.callHistory.unshift({ id: S.id(), userId: otherId, userName: S.displayName(other), userAvatar: other ? other.avatar || null : null,
    type: call.callType, direction: uid === call.callerId ? 'outgoing' : 'incoming', outcome,
    startedAt: S.iso(call.startedAt || call.createdAt), durationSeconds: call.startedAt ? Math.round((S.now() - call.startedAt) / 1000) : null,
    answeredElsewhere: !!opts.answeredElsewhere, callId: call.id });
  emitTo([uid], 'call-history:updated', {});
}
const historyJson = (u) => ({ records: u.callHistory, clearedAt: S.iso(u.historyClearedAt) });
route('GET', '/calls/history', ({ user }) => historyJson(user));
route('DELETE', '/calls/history', ({ user }) => {
  user.callHistory = [];
  user.historyClearedAt = S.now();
  emitTo([user.id], 'call-history:updated', {});
  return historyJson(user);
});
route('DELETE', '/calls/history/:id', ({ user, params }) => {
  const before = user.callHistory.length;
  user.callHistory = user.callHistory.filter((r) => r.id !== params.id);
  if (before === user.callHistory.length) fail(404, 'Call not found');
  emitTo([user.id], 'call-history:updated', {});
  return historyJson(user);
});
route('GET', '/calls/:callId/incoming', ({ user, params }) => {
  const call = db.calls.get(params.callId);
  if (!call || call.state !== 'ringing' || call.calleeId !== user.id) return { incoming: false };
  return { incoming: true, callerId: call.callerId, callType: call.callType, expiresAtMs: call.createdAt + RING_MS };
});

// ---- LiveKit access token (HS256 JWT in LiveKit's claim format) ----
function liveKitToken(user, room) {
  const iat = Math.floor(S.now() / 1000);
  const enc = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
  const head = enc({ alg: 'HS256', typ: 'JWT' }) + '.' + enc({ iss: LIVEKIT_KEY, sub: user.id, name: S.displayName(user), nbf: iat, iat,
    exp: iat + 6 * 3600, jti: user.id, video: { room, roomJoin: true, canPublish: true, canSubscribe: true, canPublishData: true } });
  return head + '.' + S.sign(head, LIVEKIT_SECRET);
}
function canJoinGroupCall(chat, uid, instanceId) {
  if (chat.members.has(uid)) return true;
  const gc = db.groupCalls.get(chat.id);
  return [...db.callInvites.values()].some((i) => i.groupId === chat.id && i.accepted.has(uid)
    && (!instanceId || i.callInstanceId === instanceId) && gc && gc.instanceId === i.callInstanceId);
}
route('POST', '/livekit/token', ({ user, body }) => {
  const room = S.str(body.roomName);
  if (room.startsWith('group-call-')) {
    const chat = db.chats.get(room.slice('group-call-'.length)) || fail(404, 'Group not found');
    if (!canJoinGroupCall(chat, user.id, S.blank(body.callInstanceId) ? null : body.callInstanceId)) fail(403, 'Not allowed to join this call');
  } else if (room.startsWith('call-')) {
    const call = db.calls.get(room.slice('call-'.length));
    if (!call || call.state === 'ended' || (call.callerId !== user.id && call.calleeId !== user.id)) fail(403, 'Not a party to this call');
  } else fail(400, 'Unknown room');
  return { token: liveKitToken(user, room), url: LIVEKIT_URL };
});

// ---- personal call links ----
const callLinkUrl = (token) => `${LINK_ORIGIN}/call/${token}`;
function newCallLink(user) {
  if (user.callLinkToken) db.callLinks.delete(user.callLinkToken);
  user.callLinkToken = S.token43();
  db.callLinks.set(user.callLinkToken, user.id);
  return { link: callLinkUrl(user.callLinkToken), url: callLinkUrl(user.callLinkToken) };
}
route('PUT', '/me/call-link', ({ user }) => (user.callLinkToken ? { link: callLinkUrl(user.callLinkToken), url: callLinkUrl(user.callLinkToken) } : newCallLink(user)));
route('POST', '/me/call-link', ({ user }) => newCallLink(user));
route('DELETE', '/me/call-link', ({ user }) => {
  if (user.callLinkToken) db.callLinks.delete(user.callLinkToken);
  user.callLinkToken = null;
  return { ok: true };
});
route('POST', '/call-links/direct/open', ({ user, body }) => {
  const ownerId = db.callLinks.get(S.str(body.token));
  const owner = ownerId && db.users.get(ownerId);
  if (!owner) fail(410, 'This call link is no longer valid');
  if (owner.blocked.has(user.id)) fail(403, 'This call link is unavailable');
  const callId = S.blank(body.callId) ? S.id() : String(body.callId);
  db.linkCalls.set(callId, { token: body.token, ownerId, openerId: user.id });
  return { id: callId };
});

// ---- group-call invites ----
route('POST', '/groups/:id/call-invites', ({ user, params, body }) => {
  const chat = db.chats.get(params.id);
  if (!chat || !chat.members.has(user.id)) fail(404, 'Group not found');
  const gc = db.groupCalls.get(chat.id);
  const instanceId = S.blank(body.callInstanceId) ? gc && gc.instanceId : String(body.callInstanceId);
  if (!instanceId || db.endedInstances.has(instanceId)) fail(410, 'The call has ended');
  const token = S.token43();
  const recipientId = S.blank(body.recipientId) ? null : String(body.recipientId);
  if (recipientId && !db.users.has(recipientId)) fail(404, 'User not found');
  db.callInvites.set(token, { token, groupId: chat.id, callInstanceId: instanceId, inviterId: user.id, recipientId, accepted: new Set(),
    dismissed: new Set(), createdAt: S.now() });
  return { link: callLinkUrl(token), token };
});
const liveInvite = (i) => db.chats.has(i.groupId) && !db.endedInstances.has(i.callInstanceId);
route('GET', '/group-call-invites', ({ user }) => ({
  items: [...db.callInvites.values()].filter((i) => i.recipientId === user.id && liveInvite(i) && !i.dismissed.has(user.id) && !i.accepted.has(user.id))
    .map((i) => { const g = db.chats.get(i.groupId); return { token: i.token, groupName: g.name, isMember: g.members.has(user.id), groupId: g.id,
      callInstanceId: i.callInstanceId, inviterName: S.displayName(db.users.get(i.inviterId)) }; }),
}));
function inviteOr410(token) {
  const i = db.callInvites.get(S.str(token));
  if (!i) fail(404, 'Invite not found');
  if (!liveInvite(i)) fail(410, 'The call has ended');
  return i;
}
route('POST', '/group-call-invites/accept', ({ user, body }) => {
  const i = inviteOr410(body.token);
  if (db.chats.get(i.groupId).banned.has(user.id)) fail(403, 'You are blocked in this group');
  i.accepted.add(user.id);
  return { groupId: i.groupId, callInstanceId: i.callInstanceId };
});
route('POST', '/group-call-invites/dismiss', ({ user, body }) => {
  const i = db.callInvites.get(S.str(body.token)) || fail(404, 'Invite not found');
  i.dismissed.add(user.id);
  return { ok: true };
});

// ---- 1:1 signalling ----
const currentCall = (uid) => [...db.calls.values()].find((c) => c.state !== 'ended' && (c.callerId === uid || c.calleeId === uid));
function finish(call, outcomes) {
  call.state = 'ended';
  clearTimeout(call.ringTimer);
  for (const [uid, outcome] of Object.entries(outcomes)) record(uid, call, outcome);
}
function sessionJson(call, uid) {
  if (!call) return { callId: null };
  const remoteId = uid === call.callerId ? call.calleeId : call.callerId;
  const remote = db.users.get(remoteId);
  return { callId: call.id, remoteUserId: remoteId, remoteUserName: S.displayName(remote), remoteUserAvatar: remote ? remote.avatar || null : null,
    callType: call.callType, participantRole: uid === call.callerId ? 'caller' : 'callee',
    phase: call.state === 'active' ? 'active' : uid === call.callerId ? 'outgoing' : 'incoming', roomName: call.roomName, startedAtMs: call.startedAt || null };
}
function incomingPayload(call) {
  const caller = db.users.get(call.callerId);
  return { callId: call.id, from: call.callerId, fromName: S.displayName(caller), fromAvatar: caller.avatar || null, callType: call.callType,
    roomName: call.roomName, expiresAtMs: call.createdAt + RING_MS };
}
function linkAllows(callId, linkToken, caller, callee) {
  const grant = db.linkCalls.get(callId);
  if (grant && grant.ownerId === callee.id && grant.openerId === caller.id && db.callLinks.get(grant.token) === callee.id) return true;
  return !S.blank(linkToken) && db.callLinks.get(linkToken) === callee.id;
}
function bind(socket) {
  const uid = socket.data.userId;
  const me = () => db.users.get(uid);
  const others = (userId) => socket.to('user:' + userId); // the user's sockets except this one
  const on = (event, fn) => socket.on(event, (payload, ack) => {
    const reply = typeof ack === 'function' ? ack : typeof payload === 'function' ? payload : () => {};
    try {
      const out = fn(payload && typeof payload === 'object' ? payload : {});
      if (out !== undefined) reply(out);
    } catch (e) {
      reply({ ok: false, error: e.message });
    }
  });

  on('call:initiate', (p) => {
    const caller = me();
    const callee = db.users.get(S.str(p.to));
    const callId = S.str(p.callId);
    if (!callId) return { ok: false, error: 'callId is required' };
    const existing = db.calls.get(callId);
    if (existing) return existing.callerId === uid && existing.state !== 'ended' ? { ok: true } : { ok: false, error: 'Call already exists' };
    const refuse = (error, reason = 'unavailable') => {
      socket.emit('call:error', { message: error, callId });
      socket.emit('call:ended', { callId, from: S.str(p.to), reason });
      return { ok: false, error, reason };
    };
    if (!callee || callee.id === uid) return refuse('User is unavailable');
    if (callee.blocked.has(uid) || caller.blocked.has(callee.id)) return refuse('User is unavailable');
    const chat = S.findDirect(uid, callee.id);
    const viaLink = linkAllows(callId, p.linkToken, caller, callee);
    if (!viaLink) {
      const w = callee.prefs.writers;
      if (w === 'nobody' || (w === 'contacts' && !callee.contacts.has(uid))) return refuse('This user does not accept calls from you');
      if (chat && chat.members.get(callee.id).isArchived) return refuse('User is unavailable');
    }
    const call = { id: callId, callerId: uid, calleeId: callee.id, callType: p.callType === 'video' ? 'video' : 'audio',
      roomName: S.str(p.roomName) || 'call-' + callId, state: 'ringing', createdAt: S.now(), startedAt: null, viaLink };
    db.calls.set(callId, call);
    call.ringTimer = setTimeout(() => {
      if (call.state !== 'ringing') return;
      finish(call, { [call.callerId]: 'no-answer', [call.calleeId]: 'missed' });
      emitTo([call.callerId, call.calleeId], 'call:ended', { callId, from: call.calleeId, reason: 'no-answer' });
    }, RING_MS);
    call.ringTimer.unref();
    emitTo([callee.id], 'call:incoming', incomingPayload(call));
    others(uid).emit('call:session', sessionJson(call, uid));
    return { ok: true, callId };
  });

  on('call:answer', (p) => {
    const call = db.calls.get(S.str(p.callId));
    if (!call || call.calleeId !== uid) return { ok: false, reason: 'unavailable' };
    if (call.state === 'active') return { ok: false, reason: 'answered-elsewhere' };
    if (call.state !== 'ringing') return { ok: false, reason: 'ended' };
    call.state = 'active';
    call.startedAt = S.now();
    clearTimeout(call.ringTimer);
    emitTo([call.callerId], 'call:answered', { callId: call.id, from: uid });
    others(uid).emit('call:ended', { callId: call.id, from: uid, reason: 'answered-elsewhere' });
    return { ok: true };
  });

  function end(call, asReject) {
    const other = uid === call.callerId ? call.calleeId : call.callerId;
    if (call.state === 'ringing' && uid === call.calleeId) {
      finish(call, { [call.callerId]: 'rejected', [call.calleeId]: 'rejected' });
      emitTo([call.callerId], 'call:rejected', { callId: call.id, from: uid });
      others(uid).emit('call:ended', { callId: call.id, from: uid, reason: 'rejected-elsewhere' });
    } else if (call.state === 'ringing') {
      finish(call, { [call.callerId]: 'cancelled', [call.calleeId]: 'missed' });
      emitTo([call.calleeId], 'call:ended', { callId: call.id, from: uid, reason: 'cancelled' });
      others(uid).emit('call:ended', { callId: call.id, from: uid, reason: 'cancelled' });
    } else if (call.state === 'active') {
      finish(call, { [call.callerId]: 'answered', [call.calleeId]: 'answered' });
      emitTo([other], 'call:ended', { callId: call.id, from: uid, reason: asReject ? 'rejected' : 'hangup' });
      others(uid).emit('call:ended', { callId: call.id, from: uid, reason: 'hangup' });
    }
  }
  const party = (p) => {
    const call = db.calls.get(S.str(p.callId));
    return call && (call.callerId === uid || call.calleeId === uid) && call.state !== 'ended' ? call : null;
  };
  on('call:reject', (p) => { const call = party(p); if (call) end(call, true); return { ok: !!call }; });
  on('call:end', (p) => { const call = party(p); if (call) end(call, false); return { ok: !!call }; });
  on('call:session:get', () => {
    const out = sessionJson(currentCall(uid), uid);
    socket.emit('call:session', out);
    return out;
  });
  on('call:pending:get', () => {
    const call = currentCall(uid);
    if (call && call.state === 'ringing' && call.calleeId === uid) socket.emit('call:incoming', incomingPayload(call));
    return { ok: true, pending: !!(call && call.state === 'ringing' && call.calleeId === uid) };
  });

  // ---- group calls (roomId = group chat id) ----
  on('group-call:join', (p) => {
    const groupId = S.str(p.groupId).replace(/^group-call-/, '');
    const chat = db.chats.get(groupId);
    const instanceId = S.blank(p.callInstanceId) ? null : String(p.callInstanceId);
    if (!chat || chat.type === 'direct' || chat.type === 'saved') return { ok: false, error: 'Group not found' };
    if (!canJoinGroupCall(chat, uid, instanceId)) return { ok: false, error: 'Not allowed' };
    let gc = db.groupCalls.get(groupId);
    if (instanceId && (!gc || gc.instanceId !== instanceId)) return { ok: false, error: 'Group call ended' };
    if (!gc) {
      gc = { instanceId: S.id(), callType: p.callType === 'video' ? 'video' : 'audio', participants: new Map(), startedAt: S.now(), initiatorId: uid };
      db.groupCalls.set(groupId, gc);
      emitTo(S.memberIds(chat), 'group-call:started', { roomId: groupId, chatId: groupId, initiatorId: uid, callType: gc.callType, callInstanceId: gc.instanceId });
    }
    const u = me();
    for (const [pid, part] of gc.participants) {
      if (pid !== uid) socket.emit('group-call:participant-joined', { roomId: groupId, ...part, isExistingParticipant: true });
    }
    const part = { userId: uid, username: u.username, displayName: S.displayName(u), avatarUrl: u.avatar || null };
    const fresh = !gc.participants.has(uid);
    gc.participants.set(uid, part);
    if (fresh) emitTo([...gc.participants.keys()].filter((x) => x !== uid), 'group-call:participant-joined', { roomId: groupId, ...part });
    presence(chat);
    return { ok: true, roomId: groupId, callInstanceId: gc.instanceId, callType: gc.callType };
  });
  const leaveGroupCall = (p) => { leaveRoom(S.str(p.groupId).replace(/^group-call-/, ''), uid); return { ok: true }; };
  on('group-call:leave', leaveGroupCall);
  on('group-call:start-failed', leaveGroupCall);
  on('group-call:presence:get', (p) => {
    const groupId = S.str(p.groupId || p.chatId).replace(/^group-call-/, '');
    const chat = db.chats.get(groupId);
    if (!chat || !chat.members.has(uid)) return { groupId, chatId: groupId, participants: [] };
    return presencePayload(groupId);
  });
}
function presencePayload(groupId) {
  const gc = db.groupCalls.get(groupId);
  return { groupId, chatId: groupId, callInstanceId: gc ? gc.instanceId : null, callType: gc ? gc.callType : null,
    participants: gc ? [...gc.participants.values()].map((x) => ({ userId: x.userId, name: x.displayName, displayName: x.displayName, avatar: x.avatarUrl })) : [] };
}
function presence(chat) {
  const gc = db.groupCalls.get(chat.id);
  emitTo([...S.memberIds(chat), ...(gc ? gc.participants.keys() : [])], 'group-call:presence', presencePayload(chat.id));
}
function leaveRoom(groupId, uid) {
  const gc = db.groupCalls.get(groupId);
  if (!gc || !gc.participants.delete(uid)) return;
  const chat = db.chats.get(groupId);
  emitTo([...gc.participants.keys()], 'group-call:participant-left', { roomId: groupId, userId: uid });
  if (!gc.participants.size) {
    db.groupCalls.delete(groupId);
    db.endedInstances.add(gc.instanceId);
    if (chat) emitTo(S.memberIds(chat), 'group-call:ended', { roomId: groupId, reason: 'empty', callInstanceId: gc.instanceId });
  }
  if (chat) presence(chat);
}
// The last socket of a user went away: leave every group-call room.
function onOffline(uid) {
  for (const [groupId, gc] of db.groupCalls) if (gc.participants.has(uid)) leaveRoom(groupId, uid);
}

module.exports = { bind, onOffline };
