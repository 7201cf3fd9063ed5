// Put into every page of the community by the app (webview/JsInterfaceManager). File links of the
// community cannot be downloaded by the web view itself: a tap on one is handed to the app, which
// downloads the file with the system's download manager (_NativeBridge, action "downloadFile").
(function () {
  if (window.__communityScriptInjected) return;
  window.__communityScriptInjected = true;

  var fileLinks = [
    { pattern: /\/sfc\/servlet\.shepherd\/document\/download\/([a-zA-Z0-9]{15,18})/, fieldType: "ContentDocument" },
    { pattern: /\/sfc\/servlet\.shepherd\/version\/download\/([a-zA-Z0-9]{15,18})/, fieldType: "ContentVersion" },
    { pattern: /\/servlet\/servlet\.FileDownload\?(?:.*&)?file=([a-zA-Z0-9]{15,18})/, fieldType: "Attachment" }
  ];

  document.addEventListener("click", function (event) {
    var link = event.target && event.target.closest ? event.target.closest("a[href]") : null;
    if (!link || !window._NativeBridge) return;
    for (var i = 0; i < fileLinks.length; i++) {
      var match = fileLinks[i].pattern.exec(link.href);
      if (match) {
        event.preventDefault();
        window._NativeBridge.postMessage(JSON.stringify({
          action: "downloadFile",
          id: match[1],
          fieldType: fileLinks[i].fieldType
        }));
        return;
      }
    }
  }, true);
})();
