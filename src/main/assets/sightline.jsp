<!DOCTYPE html>
<html>
<head>
<%@include file="head.jsp" %>
<title>View</title>
</head>
<body>
<div id="title">View</div>
<div id="map"></div>
</body>
</html>
