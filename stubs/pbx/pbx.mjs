// Stand-in for the company phone system (PBX), which can't be had here: a plain SIP registrar and
// call peer over WebSocket (subprotocol "sip") on loopback, for the SIP page (src/main/assets/sip.html).
// It is no PBX: no auth, no media, no routing. It accepts REGISTER; answers an INVITE with 180, then
// 200 with an SDP answer made from the offer, or fails it by the dialled number (busy → 486,
// unknown → 404, decline → 603, a number like 480 → that status, noanswer → rings until CANCEL);
// answers ACK, BYE, CANCEL, INFO, OPTIONS and re-INVITE; and, when asked, sends a registered user an
// INVITE (an incoming call) or a MESSAGE. Every SIP message in or out is kept in `log`.
// As a module (the page's test): `const pbx = await startPbx()`, then pbx.incoming(user, from, name),
// pbx.message(user, body), pbx.close(). Run alone (`node stubs/pbx/pbx.mjs [port]`, port 5066 as in
// the seed's sip.wss) it also takes control requests on the same port:
//   POST /call?to=101&from=200&name=Bob    POST /message?to=101 (the body is the message's body)
import http from 'node:http';
import { randomBytes } from 'node:crypto';
import { EventEmitter } from 'node:events';
import { WebSocketServer } from 'ws';

const REASONS = { 100: 'Trying', 180: 'Ringing', 200: 'OK', 404: 'Not Found', 480: 'Temporarily Unavailable',
  486: 'Busy Here', 487: 'Request Terminated', 603: 'Decline' };
// Failures chosen by the dialled number.
const FAIL = { busy: 486, unknown: 404, decline: 603 };
// One ICE and DTLS identity for every SDP this side writes (no media flows: it only has to parse).
const ICE = ['a=ice-ufrag:pbxS', 'a=ice-pwd:pbxstandinpasswordpbx0123',
  'a=fingerprint:sha-256 ' + Array.from({ length: 32 }, (_, i) => (i * 7 + 16).toString(16).toUpperCase().padStart(2, '0')).join(':')];
const id = () => randomBytes(6).toString('hex');

/** Parses one SIP message: start line, headers (lower-case names, compact forms expanded), body. */
function parse(text) {
  const cut = text.indexOf('\r\n\r\n');
  const lines = text.slice(0, cut < 0 ? text.length : cut).split('\r\n');
  const compact = { v: 'via', f: 'from', t: 'to', i: 'call-id', m: 'contact', l: 'content-length', c: 'content-type' };
  const headers = lines.slice(1).map((l) => {
    const n = l.slice(0, l.indexOf(':')).trim().toLowerCase();
    return [compact[n] || n, l.slice(l.indexOf(':') + 1).trim()];
  });
  const [a, b] = lines[0].split(' ');
  const m = { start: lines[0], headers, body: cut < 0 ? '' : text.slice(cut + 4),
    get: (n) => headers.find((h) => h[0] === n)?.[1] ?? '', all: (n) => headers.filter((h) => h[0] === n).map((h) => h[1]) };
  if (a === 'SIP/2.0') m.status = Number(b); else { m.method = a; m.uri = b; }
  m.cseq = m.get('cseq').split(' ')[1];
  return m;
}

const build = (start, headers, body = '') =>
  [start, ...headers, `Content-Length: ${Buffer.byteLength(body)}`, '', body].join('\r\n');

/** An SDP answer to [offer]: each m-line kept with its first format, the direction mirrored. */
export function answerSdp(offer) {
  const mirror = { sendonly: 'recvonly', recvonly: 'sendonly', inactive: 'inactive', sendrecv: 'sendrecv' };
  const [head, ...media] = offer.split(/\r?\n(?=m=)/);
  const out = ['v=0', `o=- ${Date.now()} 1 IN IP4 127.0.0.1`, 's=-', 't=0 0'];
  const bundle = head.split(/\r?\n/).find((l) => l.startsWith('a=group:BUNDLE'));
  if (bundle) out.push(bundle);
  for (const sec of media) {
    const lines = sec.split(/\r?\n/).filter(Boolean);
    const [kind, port, proto, pt] = lines[0].slice(2).split(' ');
    const attr = (p) => lines.filter((l) => l.startsWith(p));
    const dir = lines.map((l) => l.slice(2)).find((l) => l in mirror) || 'sendrecv';
    out.push(`m=${kind} ${port === '0' ? 0 : 9} ${proto} ${pt}`, 'c=IN IP4 127.0.0.1', ...ICE, 'a=setup:active',
      ...attr('a=mid:'), `a=${mirror[dir]}`, 'a=rtcp-mux', ...attr(`a=rtpmap:${pt} `), ...attr(`a=fmtp:${pt} `));
  }
  return out.join('\r\n') + '\r\n';
}

/** The offer of an incoming call: one audio line that Chromium takes (opus, PCMU). */
const OFFER = ['v=0', 'o=- 1 1 IN IP4 127.0.0.1', 's=-', 't=0 0', 'a=group:BUNDLE 0', 'a=msid-semantic: WMS',
  'm=audio 9 UDP/TLS/RTP/SAVPF 111 0', 'c=IN IP4 127.0.0.1', ...ICE, 'a=setup:actpass', 'a=mid:0', 'a=sendrecv',
  'a=rtcp-mux', 'a=rtpmap:111 opus/48000/2', 'a=rtpmap:0 PCMU/8000', ''].join('\r\n');

export async function startPbx({ port = 0, host = '127.0.0.1' } = {}) {
  const pbx = new EventEmitter();
  pbx.log = [];
  const regs = new Map();      // user → { ws, contact } of its last REGISTER
  const dialogs = new Map();   // Call-ID → { tag, invite (the INVITE request), ws, timer }
  const server = http.createServer((req, res) => control(req, res));
  const wss = new WebSocketServer({ server, handleProtocols: (p) => (p.has('sip') ? 'sip' : false) });
  await new Promise((ok) => server.listen(port, host, ok));
  pbx.port = server.address().port;
  pbx.url = `ws://${host}:${pbx.port}`;
  const self = `<sip:pbx@${host}:${pbx.port};transport=ws>`;

  const send = (ws, text) => {
    const m = parse(text);
    pbx.log.push({ out: true, ...m });
    if (ws.readyState === ws.OPEN) ws.send(text);
  };
  const respond = (ws, req, status, extra = [], body = '') => {
    const d = dialogs.get(req.get('call-id'));
    let to = req.get('to');
    if (status > 100 && !/;tag=/.test(to)) to += `;tag=${d?.tag ?? id()}`;
    send(ws, build(`SIP/2.0 ${status} ${REASONS[status] ?? 'Failed'}`, [...req.all('via').map((v) => `Via: ${v}`),
      `From: ${req.get('from')}`, `To: ${to}`, `Call-ID: ${req.get('call-id')}`, `CSeq: ${req.get('cseq')}`, ...extra], body));
  };
  // The 200 with its SDP answer (an INVITE or re-INVITE)
  const accept = (ws, req) => respond(ws, req, 200, [`Contact: ${self}`, 'Content-Type: application/sdp'], answerSdp(req.body));

  const request = (ws, method, uri, { from, to, callId, cseq = 1, branch = id(), extra = [], body = '' }) =>
    send(ws, build(`${method} ${uri} SIP/2.0`, [`Via: SIP/2.0/WS ${host}:${pbx.port};branch=z9hG4bK${branch}`,
      'Max-Forwards: 70', `From: ${from}`, `To: ${to}`, `Call-ID: ${callId}`, `CSeq: ${cseq} ${method}`, ...extra], body));

  wss.on('connection', (ws) => ws.on('message', (data) => {
    const m = parse(data.toString());
    pbx.log.push(m);
    pbx.emit('sip', m);
    if (m.status) return onResponse(ws, m);
    const callId = m.get('call-id');
    const d = dialogs.get(callId);
    switch (m.method) {
      case 'REGISTER': {
        const user = m.get('to').match(/sip:([^@>;]+)@/)?.[1];
        const contact = m.get('contact');
        const expires = Number(contact.match(/expires=(\d+)/)?.[1] ?? m.get('expires') ?? 600);
        if (expires > 0) regs.set(user, { ws, contact: contact.match(/<([^>]+)>/)?.[1] });
        else regs.delete(user);
        return respond(ws, m, 200, expires > 0 ? [`Contact: ${contact.replace(/;expires=\d+/, '')};expires=${expires}`, `Expires: ${expires}`] : []);
      }
      case 'INVITE': {
        if (d && /;tag=/.test(m.get('to'))) return accept(ws, m);   // re-INVITE (hold, resume)
        const number = m.uri.match(/sip:([^@;]+)/)?.[1] ?? '';
        const fail = FAIL[number] ?? (/^[3-6]\d\d$/.test(number) ? Number(number) : 0);
        dialogs.set(callId, { tag: id(), invite: m, ws });
        respond(ws, m, 100);
        if (fail) return respond(ws, m, fail);
        respond(ws, m, 180, [`Contact: ${self}`]);
        // Answered shortly after ringing, unless the number never answers.
        if (number !== 'noanswer') dialogs.get(callId).timer = setTimeout(() => accept(ws, m), 300);
        return;
      }
      case 'CANCEL':
        respond(ws, m, 200);
        if (d) { clearTimeout(d.timer); respond(ws, d.invite, 487); dialogs.delete(callId); }
        return;
      case 'BYE':
        dialogs.delete(callId);
        return respond(ws, m, 200);
      case 'ACK':
        return;   // nothing to answer
      default:     // INFO (DTMF), OPTIONS, MESSAGE, UPDATE...
        return respond(ws, m, 200);
    }
  }));

  /** Answers to this side's own requests: an INVITE's final answer is ACKed. */
  function onResponse(ws, r) {
    const d = dialogs.get(r.get('call-id'));
    if (r.cseq !== 'INVITE' || r.status < 200 || !d) return;
    const via = r.get('via').match(/branch=z9hG4bK(\w+)/)?.[1];
    const target = r.status < 300 ? r.get('contact').match(/<([^>]+)>/)?.[1] ?? d.uri : d.uri;
    request(ws, 'ACK', target, { from: r.get('from'), to: r.get('to'), callId: r.get('call-id'),
      branch: r.status < 300 ? id() : via });
    if (r.status >= 300) dialogs.delete(r.get('call-id'));
  }

  /** Sends [user] (registered) an incoming call from [from]; returns its Call-ID. */
  pbx.incoming = (user, from = '200', name = '') => {
    const reg = regs.get(String(user));
    if (!reg) throw new Error(`${user} is not registered`);
    const callId = id();
    dialogs.set(callId, { tag: id(), uri: reg.contact, ws: reg.ws });
    request(reg.ws, 'INVITE', reg.contact, { callId, from: `${name ? `"${name}" ` : ''}<sip:${from}@pbx>;tag=${dialogs.get(callId).tag}`,
      to: `<sip:${user}@pbx>`, extra: [`Contact: ${self}`, 'Content-Type: application/sdp'], body: OFFER });
    return callId;
  };

  /** Sends [user] (registered) a MESSAGE with [body] (JSON text is sent as application/json). */
  pbx.message = (user, body, from = 'pbx') => {
    const reg = regs.get(String(user));
    if (!reg) throw new Error(`${user} is not registered`);
    const json = /^\s*[{[]/.test(body);
    request(reg.ws, 'MESSAGE', reg.contact, { callId: id(), from: `<sip:${from}@pbx>;tag=${id()}`, to: `<sip:${user}@pbx>`,
      extra: [`Content-Type: ${json ? 'application/json' : 'text/plain'}`], body });
  };

  pbx.registered = (user) => regs.has(String(user));

  pbx.close = () => new Promise((ok) => {
    for (const c of wss.clients) c.terminate();
    for (const d of dialogs.values()) clearTimeout(d.timer);
    wss.close();
    server.close(ok);
    server.closeAllConnections?.();
  });

  /** The control endpoint when run alone: POST /call and POST /message. */
  function control(req, res) {
    const u = new URL(req.url, 'http://x');
    let body = '';
    req.on('data', (c) => (body += c));
    req.on('end', () => {
      try {
        const q = Object.fromEntries(u.searchParams);
        if (req.method === 'POST' && u.pathname === '/call') res.end(pbx.incoming(q.to, q.from, q.name));
        else if (req.method === 'POST' && u.pathname === '/message') { pbx.message(q.to, body, q.from); res.end('sent'); }
        else { res.statusCode = 404; res.end('POST /call?to=&from=&name= or POST /message?to='); }
      } catch (e) { res.statusCode = 409; res.end(String(e.message)); }
    });
  }
  return pbx;
}

// Run alone: listen on the given port (default 5066) and print each SIP start line.
if (import.meta.url === `file://${process.argv[1]}`) {
  const pbx = await startPbx({ port: Number(process.argv[2] ?? 5066) });
  pbx.on('sip', (m) => console.log(m.start));
  console.log(`PBX stand-in on ${pbx.url}`);
}
