<!DOCTYPE html>
<html>
<head>
<%@include file="head.jsp" %>
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Map</title>
</head>
<body>
<div id="title">Map</div>
<div id="map"></div>
<script>org.welvavio.tenant = [${js_tenant}][0] || ([${tenant}][0] || {}).properties;</script>
</body>
</html>
