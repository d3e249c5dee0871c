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

/* Uploads the files chosen in a file input of a module, and tells where they are served. */
var uploadEditor = {

	upload: function(input) {
		var data = new FormData();
		data.append('module', input.getAttribute('data-module'));
		data.append('member', input.getAttribute('data-member'));
		data.append('xava_organization', input.form.elements['xava_organization'].value);
		for (var i = 0; i < input.files.length; i++) data.append('file', input.files[i]);
		var request = new XMLHttpRequest();
		request.open('POST', fenrenor.contextPath + 'upload', false);
		request.send(data);
		if (request.status == 200) input.setAttribute('data-files', request.responseText);
	},

	getFileURL: function(input) {
		return fenrenor.contextPath + 'upload?module=' + input.getAttribute('data-module') + '&member=' + input.getAttribute('data-member') +
			'&xava_organization=' + encodeURIComponent(input.form.elements['xava_organization'].value);
	}

};
