<!DOCTYPE html>
<html>
<head>
<%@include file="head.jsp" %>
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Download layers</title>
</head>
<body>
<div id="title">Download layers</div>
<p id="area"></p>
<div id="layers"></div>
<p id="status"></p>
<script>
// The downloader in its plainest form: the area is the extent of the open map's objects
// (preload.state), the layers are the offline ones; the app's menu calls startDownload and
// startDelete, and the page polls the queue while files download.
var layers = [${js_layers}][0] || [];
var coverage = [${js_coverage}][0] || {};
var area = null;
var queued = false;

function extend(coords) {
	if (typeof coords[0] === "number") {
		area = area ? [Math.min(area[0], coords[0]), Math.min(area[1], coords[1]), Math.max(area[2], coords[0]), Math.max(area[3], coords[1])] : [coords[0], coords[1], coords[0], coords[1]];
	} else {
		for (var i = 0; i < coords.length; i++) extend(coords[i]);
	}
}

function show(id, text) {
	document.getElementById(id).textContent = text;
}

// The offline files of the checked layers covering the area: callback(files).
function query(callback) {
	var aliases = [];
	var boxes = document.getElementsByName("layer");
	for (var i = 0; i < boxes.length; i++) if (boxes[i].checked) aliases.push(boxes[i].value);
	if (!area || aliases.length === 0) return show("status", "Add a shape or marker to the map and check a layer to choose what to download.");
	request("POST", "/client/tiles-query", {json: JSON.stringify({bounds: area, layers: aliases})}, function (status, data) {
		if (status !== 200) return show("status", "Error " + status + ": " + (data && data.message || data));
		callback(data.result.files);
	});
}

// The queue's files still to fetch, then those that failed.
function poll() {
	request("GET", "/client/queue-api", null, function (status, data) {
		if (status !== 200) return show("status", "Error " + status);
		var fetching = 0, failed = 0, queue = data.result.queue;
		for (var i = 0; i < queue.length; i++) queue[i].inProgress ? fetching++ : failed++;
		show("status", fetching > 0 ? fetching + " files downloading" : failed > 0 ? "Downloads finished, " + failed + " failed" : queued ? "Downloads finished" : "");
		if (fetching > 0) setTimeout(poll, 2000);
	});
}

window.startDownload = function () {
	query(function (files) {
		request("POST", "/client/download", {json: JSON.stringify({files: files})}, function (status, data) {
			if (status !== 200) return show("status", "Error " + status + ": " + (data && data.message || data));
			queued = true;
			poll();
		});
	});
};

window.startDelete = function () {
	query(function (files) {
		var names = [];
		for (var i = 0; i < files.length; i++) if (coverage[files[i].id.replace(".mbtiles", "")] !== undefined) names.push(files[i].id);
		request("POST", "/client/tiles-delete", {json: JSON.stringify({files: names})}, function (status, data) {
			if (status === 200) coverage = data.result.coverage;
			show("status", status === 200 ? names.length + " files deleted" : "Error " + status);
		});
	});
};

var features = (org.welvavio.preload && org.welvavio.preload.state && org.welvavio.preload.state.features) || [];
for (var i = 0; i < features.length; i++) if (features[i].geometry) extend(features[i].geometry.coordinates);
show("area", area ? "Area: " + area.map(function (v) { return v.toFixed(3); }).join(", ") : "No area: the map has no shapes or markers.");
for (var j = 0; j < layers.length; j++) {
	var label = document.createElement("label");
	label.innerHTML = "<input type=\"checkbox\" name=\"layer\" checked> ";
	label.firstChild.value = layers[j].alias;
	label.appendChild(document.createTextNode(layers[j].name || layers[j].alias));
	document.getElementById("layers").appendChild(label);
	document.getElementById("layers").appendChild(document.createElement("br"));
}
poll();
</script>
</body>
</html>
