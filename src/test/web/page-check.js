// Loads web/index.html in jsdom with a stand-in for the app's listener object: it records what
// the page posts and replays app messages, and each control must post what MainActivity.handle takes.
const assert = require("assert");
const fs = require("fs");
const { JSDOM } = require("jsdom");

const posted = [];
const html = fs.readFileSync(__dirname + "/../../main/assets/web/index.html", "utf8");
const { window } = new JSDOM(html, {
  runScripts: "dangerously",
  beforeParse(window) { window.VelleTroAndroid = { postMessage: (data) => posted.push(JSON.parse(data)) }; },
});
const $ = (id) => window.document.getElementById(id);
const app = (message) => window.VelleTroAndroid.onmessage({ data: JSON.stringify(message) });
const last = () => posted[posted.length - 1];
const key = (code) => app({ type: "key", code, action: "keydown", repeat: false });

assert.deepStrictEqual(posted.slice(0, 2), [{ action: "ready" }, { action: "accountRestore", requestId: "restore-1" }]);
app({ type: "player", session: 3, event: "state", state: "ready", playing: true, url: "http://tv/a.mp4",
  position: 20, duration: 60, muted: false, fit: "contain" });
app({ type: "player", session: 3, event: "tracks", revision: 2, dynamicRange: "SDR",
  audio: [{ label: "eng", selected: true }, { label: "fra", selected: false }], text: [{ language: "en", selected: false }] });
assert.match($("status").textContent, /Session 3 · ready · playing · 0:20 \/ 1:00 · SDR/);

$("url").value = "http://tv/b.mp4";
const clicks = {
  play: { action: "play", url: "http://tv/b.mp4" },
  pause: { action: "pause", session: 3 },
  back: { action: "seek", session: 3, seconds: 10 },
  forward: { action: "seek", session: 3, seconds: 30 },
  stop: { action: "stop", session: 3 },
  audio: { action: "track", session: 3, kind: "audio", index: 1, revision: 2 },
  text: { action: "track", session: 3, kind: "text", index: 0, revision: 2 },
  mute: { action: "mute", muted: true },
  fit: { action: "fit", fit: "cover" },
  down: { action: "volume", delta: -1 },
  up: { action: "volume", delta: 1 },
  subscriptions: { action: "subscriptions" },
  exit: { action: "exit" },
};
for (const id in clicks) { $(id).click(); assert.deepStrictEqual(last(), clicks[id], id); }
$("name").value = "Ann";
$("save").click();
assert.deepStrictEqual(last().account, { name: "Ann" });

// Remote keys: Enter on a field starts the edit, the cancel key restores it, arrows move the focus.
$("url").focus();
key(13);
assert.deepStrictEqual(last(), { action: "editing", value: true });
$("url").value = "typed";
key(65385);
assert.strictEqual($("url").value, "http://tv/b.mp4");
key(40);
assert.strictEqual(window.document.activeElement, $("pause"));
key(39); key(13);
assert.deepStrictEqual(last(), clicks.back);
key(417);
assert.deepStrictEqual(last(), clicks.forward);

// Remote access and the phone's API answered through remote:response.
$("access").click();
const start = last();
assert.strictEqual(start.action, "remote:start");
assert.strictEqual(start.port, 8976);
assert.match(start.generation, /^[0-9a-f]{32}$/);
const request = (id, method, path, body) =>
  (app({ type: "remote", generation: start.generation, event: "request", id, method, path, headers: {}, body }), last());
app({ type: "remote", generation: start.generation, event: "listening", address: "10.0.2.15", port: 8976 });
assert.strictEqual($("remote").textContent, "http://10.0.2.15:8976/");
const state = request(1, "GET", "/api/v1/state", "");
assert.deepStrictEqual([state.action, state.generation, state.id, state.status], ["remote:response", start.generation, 1, 200]);
assert.strictEqual(JSON.parse(state.body).url, "http://tv/a.mp4");
request(2, "POST", "/api/v1/key", '{"code":413}');
assert.deepStrictEqual(posted[posted.length - 2], clicks.stop);
assert.strictEqual(request(3, "GET", "/api/v1/other", "").status, 404);
assert.strictEqual(request(4, "POST", "/api/v1/state", "").status, 405);
$("access").click();
assert.deepStrictEqual(last(), { action: "remote:stop", generation: start.generation });
console.log("TV page check passed");
