<!DOCTYPE html>
<html>
<head>
<%@include file="head.jsp" %>
<title>Downloads</title>
</head>
<body>
<div id="title">Downloads</div>
<pre id="queue"></pre>
<script>
request("GET", "/client/queue-api", null, function (status, data) {
	document.getElementById("queue").textContent = JSON.stringify(data, null, 1);
});
</script>
</body>
</html>
