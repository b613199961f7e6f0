// The framework's client script, on MooTools Core: requests, dialogs, menus, forms and components that reload.

function XHR_get(url, fn)
{
	new Request({url: url, onSuccess: fn}).get();
}

function XHR_post(url, data, fn)
{
	new Request({url: url, data: data, onSuccess: fn}).post();
}

// options: url (of the body), title, cancel (true or its text), ok ({text, click}), e, dialog_class, width
var Dialog = new Class({
	initialize: function(options)
	{
		this.options = options;
		Dialog.stack.push(this);
		this.e = new Element('div.modal', {styles: {display: 'block', overflow: 'auto', background: 'rgba(0,0,0,.4)'}}).inject(document.body);
		var d = new Element('div.modal-dialog').addClass(options.dialog_class || '').setStyle('width', options.width).inject(this.e);
		this.modal = new Element('div.modal-content').inject(d);
		this.modal.grab(new Element('div.modal-header').grab(new Element('h4.modal-title', {text: options.title})));
		this.body = new Element('div.modal-body').inject(this.modal);
		this.footer = new Element('div.modal-footer').inject(this.modal);
		if (options.cancel)
			new Element('button.btn.btn-default', {text: options.cancel === true ? 'Cancel' : options.cancel, events: {click: this.close.bind(this)}}).inject(this.footer);
		if (options.ok)
			this.add_ok(options.ok.text, options.ok.click);
		if (options.url)
			new Request.HTML({url: options.url, update: this.body}).get();
	},
	add_ok: function(text, fn)
	{
		new Element('button.btn.btn-primary', {text: text, events: {click: fn}}).inject(this.footer);
	},
	close: function()
	{
		Dialog.stack.erase(this);
		this.e.destroy();
	}
});
Dialog.stack = [];
Dialog.top = function()
{
	return Dialog.stack.getLast();
};

// a menu in e; shown until the pointer leaves it
var Dropdown = new Class({
	initialize: function(e)
	{
		this.ul = new Element('ul.dropdown-menu').store('object', this).inject(e);
		this.ul.addEvent('mouseleave', function(){ this.setStyle('display', ''); });
	},
	add: function(text, fn)
	{
		var ul = this.ul;
		ul.grab(new Element('li').grab(new Element('a', {href: '#', text: text, events: {click: function(event){ event.stop(); ul.setStyle('display', ''); fn(); }}})));
	},
	show: function()
	{
		this.ul.setStyle('display', 'block');
	}
});

// its caller closes it
function dialog_confirm(text, fn)
{
	new Dialog({title: text, cancel: true, ok: {text: 'OK', click: fn}});
}

// posts form with its files; options: onComplete, validate
function submit_form(form, options)
{
	if (options.validate && !form.reportValidity())
		return;
	var xhr = new XMLHttpRequest();
	xhr.open('POST', form.action);
	xhr.onload = function(){ if (xhr.status == 200) options.onComplete(xhr.responseText); };
	xhr.send(new FormData(form));
}

// the menu of one's own comment
function comment_popup(e, comments_module, id)
{
	if (e.firstChild)
		return e.getFirst().retrieve('object').show();
	var d = new Dropdown(e);
	d.add('Edit', function(){ new Dialog({url: context + '/' + comments_module + '/' + id + '/edit', title: 'Edit Comment', e: e, cancel: 'Cancel'}); });
	d.add('Delete', function(){ dialog_confirm('Delete this comment?', function(){
		XHR_post(context + '/' + comments_module + '/' + id + '/delete', null, function(){ Dialog.top().close(); c_(e).replace(); });
	}); });
	d.show();
}

// the component around e, whose content comes from its data-url
function c_(e)
{
	var c = e.getParent('[data-url]');
	return {
		replace: function(url){ new Request.HTML({url: url || c.get('data-url'), update: c}).get(); },
		scrollTo: function(x, y){ c.scrollTo(x, y); }
	};
}
