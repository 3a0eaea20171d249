'use strict';
let session = null;
let socket = null;
const $ = (id) => document.getElementById(id);

function showError(text) { $('error').textContent = text || ''; }

function showSignedIn(on) {
  $('signin').hidden = on;
  $('main').hidden = !on;
}

async function api(path, init = {}) {
  init.headers = Object.assign({Authorization: 'Bearer ' + session.accessToken}, init.headers);
  const res = await fetch(path, init);
  if (!res.ok) throw new Error((await res.json().catch(() => ({}))).code || 'HTTP ' + res.status);
  return res.status === 204 ? null : res.json();
}

function addEvent(e) {
  const li = document.createElement('li');
  li.textContent = e && e.type && e.summary !== undefined
    ? `${new Date(e.wallTimeMs).toLocaleTimeString()} ${e.type} ${e.summary}`
    : JSON.stringify(e);
  $('timeline').appendChild(li);
}

async function signIn(code) {
  showError('');
  const res = await fetch('/api/session', {method: 'POST', body: new URLSearchParams({code})});
  const body = await res.json().catch(() => ({}));
  if (!res.ok) { showError(body.code || 'HTTP ' + res.status); return; }
  session = body;
  showSignedIn(true);
  try {
    $('status').textContent = JSON.stringify(await api('/api/status'), null, 2);
    $('timeline').textContent = '';
    (await api('/api/timeline?limit=100')).data.forEach(addEvent);
  } catch (e) { showError(e.message); }
  openStream();
}

function openStream() {
  socket = new WebSocket(`ws://${location.host}/api/stream`);
  socket.onopen = () => socket.send('{"type":"client.hello"}');
  socket.onmessage = (m) => {
    const frame = JSON.parse(m.data);
    if (frame.type === 'server.stream.event') addEvent(frame.event);
  };
}

async function logOut() {
  try {
    await api('/api/session/logout', {method: 'POST', headers: {'X-DevConsole-CSRF': session.csrfToken}});
  } catch (e) { showError(e.message); }
  session = null;
  if (socket) socket.close();
  socket = null;
  showSignedIn(false);
}

window.addEventListener('load', () => {
  $('signin').onsubmit = (ev) => { ev.preventDefault(); signIn($('code').value.trim()); };
  $('logout').onclick = logOut;
  const m = location.hash.match(/^#code=(.+)$/);
  if (m) {
    history.replaceState(null, '', location.pathname + location.search);
    signIn(decodeURIComponent(m[1]));
  }
});
