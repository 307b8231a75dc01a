// The phone remote: each button posts its TV key code; the state line polls the TV page.
var line = document.getElementById("state");

function show(text, failed) {
  line.textContent = text;
  line.className = failed ? "error" : "";
}

function call(method, path, body) {
  return fetch(path, { method: method, headers: { "Content-Type": "application/json" }, body: body })
    .then(function (response) {
      if (!response.ok) throw new Error(response.status === 504 ? "The TV did not answer (504)." : "The TV answered " + response.status + ".");
      return response.json();
    });
}

function clock(seconds) {
  seconds = Math.max(0, Math.floor(seconds || 0));
  return Math.floor(seconds / 60) + ":" + ("0" + seconds % 60).slice(-2);
}

function refresh() {
  call("GET", "/api/v1/state").then(function (state) {
    if (!state.url) return show("Nothing is playing.");
    show(state.url + " — " + clock(state.position) + " / " + clock(state.duration) + " — " + (state.playing ? "playing" : "paused"));
  }).catch(function (error) { show(error.message, true); });
}

document.querySelectorAll("button[data-code]").forEach(function (button) {
  button.addEventListener("click", function () {
    call("POST", "/api/v1/key", JSON.stringify({ code: Number(button.dataset.code) }))
      .then(refresh).catch(function (error) { show(error.message, true); });
  });
});

refresh();
setInterval(refresh, 3000);
