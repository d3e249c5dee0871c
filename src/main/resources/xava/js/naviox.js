/* The left menu of the page shell: moves between folders, searches and bookmarks in place, without reloading the page. */
var naviox = {

	organization: '',
	module: '',
	signedIn: false,

	init: function(organization, module, signedIn, lockSessionMilliseconds) {
		naviox.organization = organization;
		naviox.module = module;
		naviox.signedIn = signedIn;
		naviox.lockSessionMilliseconds = lockSessionMilliseconds;
		naviox.watchUse();
	},

	/** After lockSessionMilliseconds without actions the module asks the server to lock the session. */
	watchUse: function() {
		if (!naviox.lockSessionMilliseconds) return;
		clearTimeout(naviox.lockTimer);
		naviox.lockTimer = setTimeout(function() {
			fenrenor.executeAction('XavaPro', naviox.module, '', false, 'SessionLocker.lock');
		}, naviox.lockSessionMilliseconds);
	},

	goFolder: function(id) {
		naviox.show(naviox.call('goFolder', 'folder=' + encodeURIComponent(id)));
	},

	goBack: function() {
		naviox.show(naviox.call('goBack'));
	},

	search: function(text) {
		var input = document.getElementById('search_modules_text');
		if (input && input.value != text) input.value = text;
		naviox.show(naviox.call('search', 'text=' + encodeURIComponent(text)));
	},

	showAll: function() {
		naviox.show(naviox.call('all'));
	},

	toggle: function() {
		var content = document.getElementById('modules_menu_content');
		content.style.display = content.style.display == 'none' ? '' : 'none';
	},

	/* Posts the action to the server and answers its HTML; null when it fails, or when the session has ended and so the page is loaded again. */
	call: function(action, parameters) {
		var request = new XMLHttpRequest();
		request.open('POST', fenrenor.contextPath + 'naviox/menu', false);
		request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
		request.send('action=' + action + '&organization=' + encodeURIComponent(naviox.organization) + '&signedIn=' + naviox.signedIn +
			(parameters ? '&' + parameters : ''));
		if (request.status == 200) return request.responseText;
		if (request.status == 401) window.location.reload();
		return null;
	},

	show: function(html) {
		var box = document.getElementById('modules_list_box');
		if (box && html != null) box.innerHTML = html;
	}

};

var Modules = {

	bookmarkCurrentModule: function() {
		Modules.setBookmark(true);
	},

	unbookmarkCurrentModule: function() {
		Modules.setBookmark(false);
	},

	setBookmark: function(bookmarked) {
		var html = naviox.call(bookmarked ? 'bookmark' : 'unbookmark', 'module=' + encodeURIComponent(naviox.module));
		if (html == null) return;
		naviox.show(html);
		var link = document.getElementById('bookmark');
		if (!link) return;
		link.innerHTML = '<i class="mdi mdi-star' + (bookmarked ? '' : '-outline') + '"></i>';
		link.href = 'javascript:Modules.' + (bookmarked ? 'un' : '') + 'bookmarkCurrentModule()';
	}

};

(function() {
	var executeAction = fenrenor.executeAction;
	fenrenor.executeAction = function(application, module, confirmMessage, takesLong, action) {
		executeAction.apply(fenrenor, arguments);
		if (action != 'SessionLocker.lock') naviox.watchUse(); // Locked, it waits for the password
	};
})();
