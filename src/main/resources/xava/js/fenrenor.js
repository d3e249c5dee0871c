/* Runs the actions of the modules: posts the module's fields and shows the answer in place. */
var fenrenor = {

	contextPath: '/XavaPro/',

	executeAction: function(application, module, confirmMessage, takesLong, action, argv) {
		if (confirmMessage && !confirm(confirmMessage)) return;
		var prefix = 'ox_' + application + '_' + module + '__';
		var data = 'application=' + encodeURIComponent(application) + '&module=' + encodeURIComponent(module) +
			'&xava_action=' + encodeURIComponent(action) + '&xava_argv=' + encodeURIComponent(argv || '');
		var form = document.getElementById(prefix + 'form');
		if (form) for (var i = 0; i < form.elements.length; i++) {
			var element = form.elements[i];
			if (!element.name || ((element.type == 'checkbox' || element.type == 'radio') && !element.checked)) continue;
			data += '&' + encodeURIComponent(element.name) + '=' + encodeURIComponent(element.value);
		}
		var request = new XMLHttpRequest();
		request.open('POST', fenrenor.contextPath + 'action', false);
		request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
		request.send(data);
		var answer = request.responseText;
		if (answer.indexOf('url:') == 0) {
			window.location.href = answer.substring(4);
			return;
		}
		if (answer.indexOf('window:') == 0) {
			window.open(answer.substring(7, answer.indexOf('\n')));
			answer = answer.substring(answer.indexOf('\n') + 1);
		}
		document.getElementById(prefix + 'core').innerHTML = answer;
	}

};
