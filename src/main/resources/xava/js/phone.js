/* The phone UI: its dropdowns, the filter of the list's rows, the combos and the menu of modules. */
var phone = {

	opening: false,

	/* Shows the dropdown (actions or order), or hides it when it is shown; a click anywhere else hides it too. */
	showDropdown: function(name) {
		var dropdown = document.getElementById('phone_' + name), shown = dropdown.style.display == 'block';
		phone.hideDropdowns();
		if (!shown) dropdown.style.display = 'block';
		phone.opening = true;
	},

	/* Shows the menu of the actions of a controller, or hides it when it is shown. */
	showSubcontroller: function(id) {
		var menu = document.getElementById(id);
		menu.style.display = menu.style.display == 'none' ? 'block' : 'none';
	},

	hideDropdowns: function() {
		var dropdowns = document.querySelectorAll('.phone-dropdown');
		for (var i = 0; i < dropdowns.length; i++) dropdowns[i].style.display = '';
	},

	/* Hides the rows of the list that don't contain the text, ignoring case, without asking the server. */
	filter: function(text) {
		var rows = document.querySelectorAll('.phone-list-element');
		for (var i = 0; i < rows.length; i++) {
			var shown = rows[i].textContent.toLowerCase().indexOf(text.toLowerCase()) >= 0;
			rows[i].className = shown ? 'phone-list-element' : 'phone-list-element phone-hidden';
		}
	},

	/* A combo takes the value of the option whose description was typed, or else shows again the description chosen before. */
	choose: function(text) {
		var value = text.nextElementSibling, chosen = value.nextElementSibling;
		var options = document.getElementById(text.getAttribute('list')).getElementsByTagName('option');
		for (var i = 0; i < options.length; i++) if (options[i].value == text.value) {
			value.value = options[i].getAttribute('data-key');
			chosen.value = text.value;
			return;
		}
		text.value = chosen.value;
	},

	/* The menu of modules: each row inside its link, that opens the module anew; the root folder goes back by signing out. */
	decorateMenu: function() {
		var box = document.getElementById('modules_list_box');
		if (!box) return;
		var rows = box.querySelectorAll('.module-row');
		for (var i = 0; i < rows.length; i++) {
			var link = rows[i].getElementsByTagName('a')[0];
			link.setAttribute('href', link.getAttribute('href') + '?init=true');
			rows[i].parentNode.replaceChild(link, rows[i]);
			while (link.firstChild) rows[i].appendChild(link.firstChild);
			link.appendChild(rows[i]);
		}
		var header = box.querySelector('.modules-list-header');
		if (header && !header.getElementsByTagName('a').length) {
			header.innerHTML = '<a href="' + phone.home + '"><i class="mdi mdi-arrow-left"></i></a>';
		}
	}

};

document.addEventListener('click', function() {
	if (!phone.opening) phone.hideDropdowns();
	phone.opening = false;
});

(function() {
	var show = naviox.show;
	naviox.show = function(html) {
		show(html);
		phone.decorateMenu();
	};
})();
