// The SIP page (src/main/assets/sip.html) in headless Chromium (Debian's /usr/bin/chromium, driven
// by playwright-core) against the PBX stand-in (stubs/pbx), with a window.Android that records the
// page's events as SipEngine would get them. Run: node --test src/test/js/ (Maven's test phase runs it).
import { test, before, after } from 'node:test';
import assert from 'node:assert/strict';
import http from 'node:http';
import { readFileSync } from 'node:fs';
import { chromium } from 'playwright-core';
import { startPbx } from '../../../stubs/pbx/pbx.mjs';

const root = new URL('../../../', import.meta.url);
const files = {
  '/sip.html': new URL('src/main/assets/sip.html', root),
  '/jssip.min.js': new URL('node_modules/jssip/dist/jssip.min.js', root),
};
let pbx, web, browser, page;

before(async () => {
  pbx = await startPbx();
  // The page and the library beside it, as in the app's assets (loopback counts as a secure origin).
  web = http.createServer((req, res) => {
    const f = files[req.url];
    res.writeHead(f ? 200 : 404, { 'Content-Type': req.url.endsWith('.js') ? 'text/javascript' : 'text/html' });
    res.end(f ? readFileSync(f) : '');
  });
  await new Promise((ok) => web.listen(0, '127.0.0.1', ok));
  browser = await chromium.launch({
    executablePath: process.env.CHROMIUM ?? '/usr/bin/chromium',
    args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking',
      '--disable-component-update', '--disable-sync', '--use-fake-ui-for-media-stream', '--use-fake-device-for-media-stream'],
  });
  page = await browser.newPage();
  page.on('pageerror', (e) => console.error('page error:', e.message));
  await page.addInitScript(() => {
    window.events = [];
    window.Android = { onEvent: (type, json) => window.events.push({ type, ...JSON.parse(json) }) };
  });
  await page.goto(`http://127.0.0.1:${web.address().port}/sip.html`);
  await next('ready');
  await page.evaluate(`connect(${JSON.stringify(pbx.url)}, '101', 's1p-101', 'pbx.acme.test', '[]', 'Alice Agent')`);
});

after(async () => {
  if (process.env.SIP_DEBUG) { console.log(JSON.stringify(await page.evaluate('window.events'))); for (const m of pbx.log) console.log(m.out ? '>>' : '<<', m.start, /sendonly|recvonly|inactive/.exec(m.body)?.[0] ?? ''); }
  await browser?.close();
  await pbx?.close();
  web?.close();
});

let seen = 0;
/** Waits for the page's next event of [type] (and call [state]) after the ones already taken. */
async function next(type, state) {
  const i = await page.waitForFunction(([from, type, state]) => {
    const i = window.events.findIndex((e, n) => n >= from && e.type === type && (!state || e.state === state));
    return i >= 0 ? i + 1 : false;
  }, [seen, type, state], { timeout: 10000 }).then((h) => h.jsonValue());
  seen = i;
  return page.evaluate((n) => window.events[n], i - 1);
}
/** Waits until the PBX got a SIP message that [match] accepts (at log index [from] or later). */
const pbxGot = (match, from = 0) => new Promise((ok, fail) => {
  const hit = pbx.log.slice(from).find((m) => !m.out && match(m));
  if (hit) return ok(hit);
  const t = setTimeout(() => fail(new Error('the PBX did not get it')), 10000);
  pbx.on('sip', function f(m) { if (match(m)) { clearTimeout(t); pbx.off('sip', f); ok(m); } });
});
const js = (code) => page.evaluate(code);

test('registers with the PBX', async () => {
  await next('reg', 'registered');
  assert.ok(pbx.registered('101'));
});

test('an outgoing call rings, goes active, mutes, holds, sends a tone and hangs up', async () => {
  await js(`call('200')`);
  assert.equal((await next('call', 'calling')).number, '200');
  assert.equal((await next('call', 'ringing')).early, false);
  await next('call', 'active');

  await js(`mute(true)`);
  assert.equal(await js(`session.isMuted().audio`), true);
  await js(`mute(false)`);
  assert.equal(await js(`session.isMuted().audio`), false);

  await js(`hold(true)`);
  await pbxGot((m) => m.method === 'INVITE' && /a=sendonly/.test(m.body));
  const mark = pbx.log.length;
  await js(`hold(false)`);
  await pbxGot((m) => m.method === 'INVITE' && /a=sendrecv/.test(m.body), mark);

  await js(`dtmf('5')`);
  assert.match((await pbxGot((m) => m.method === 'INFO')).body, /Signal=5/);

  await js(`hangup()`);
  assert.equal((await next('call', 'ended')).cause, 'Terminated');
  await pbxGot((m) => m.method === 'BYE');
});

test('a busy number ends the call with Busy', async () => {
  await js(`call('busy')`);
  await next('call', 'calling');
  assert.equal((await next('call', 'ended')).cause, 'Busy');
});

test('an incoming call is answered, then one is declined', async () => {
  pbx.incoming('101', '202', 'Bob Boss');
  const e = await next('call', 'incoming');
  assert.deepEqual([e.number, e.name], ['202', 'Bob Boss']);
  await js(`answer()`);
  await next('call', 'active');
  await js(`hangup()`);
  assert.equal((await next('call', 'ended')).cause, 'Terminated');

  const declined = pbx.incoming('101', '203');
  await next('call', 'incoming');
  await js(`hangup()`);
  assert.equal((await next('call', 'ended')).cause, 'Rejected');
  const r = await pbxGot((m) => m.status >= 400 && m.get('call-id') === declined);
  assert.ok(r.status >= 400);
});

test('a MESSAGE of kind alert reaches the app as its body', async () => {
  pbx.message('101', JSON.stringify({ kind: 'alert', title: 'Hot lead', text: 'Call Dana back' }));
  const m = JSON.parse((await next('message')).body);
  assert.deepEqual(m, { kind: 'alert', title: 'Hot lead', text: 'Call Dana back' });
});

test('disconnect unregisters', async () => {
  await js(`disconnect()`);
  await pbxGot((m) => m.method === 'REGISTER' && /expires=0\b/.test(`${m.get('contact')};expires=${m.get('expires')}`));
  assert.ok(!pbx.registered('101'));
});

test('a call while disconnected, and a hangup with no call, end at once', async () => {
  await js(`call('200')`);
  assert.equal((await next('call', 'ended')).cause, 'Not connected');
  await js(`hangup()`);
  assert.equal((await next('call', 'ended')).cause, 'No call');
});
