<!DOCTYPE html>
<html>
<head>
<%@include file="head.jsp" %>
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Sign in</title>
</head>
<body>
<div id="title">Sign in</div>
<p id="message">This device is not signed in.</p>
<script>
// The app opens its sign-in screen; without the app there is nothing more to do here.
if (window.AppDispatch && window.AppDispatch.webDispatch) {
	window.AppDispatch.webDispatch("main/login_if_needed", "{}");
}
</script>
</body>
</html>
