// Placeholder of the stand-in game server (stubs/host/stubserver/GameServer.java): stands in for the game's script.
(function () {
  var div = document.getElementById("oyun");
  if (div) {
    div.textContent = "Oyun yüklendi";
  }
  console.log("oyun.js loaded");
})();
