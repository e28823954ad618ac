/*
 * MRAID 2.0 bridge, put into each creative by MraidUtils.insertMraidScript.
 * window.mraid is the creative's API. window.mraidbridge and mraid.setMaxSize,
 * mraid.setDefaultPosition and mraid.setCurrentPosition are called by the native side.
 * Each call goes out as ANDROIDMRAID.executeCommand('mraid://<name>?<query>'), one at a time:
 * the next one leaves when the native side answers with mraidbridge.nativeCallComplete.
 */
(function (root) {
	var mraid = {};
	var mraidbridge = {};

	var EVENTS = {ready: true, error: true, stateChange: true, viewableChange: true, sizeChange: true};

	var state = 'loading';
	var placementType = 'inline';
	var viewable = false;
	var supportedFeatures = {};
	var screenSize = {width: 0, height: 0};
	var maxSize = {width: 0, height: 0};
	var defaultPosition = {x: 0, y: 0, width: 0, height: 0};
	var currentPosition = {x: 0, y: 0, width: 0, height: 0};
	// width and height stay undefined until set, and then follow the max size.
	var expandProperties = {useCustomClose: false};
	var resizeProperties = {customClosePosition: 'top-right', allowOffscreen: true};
	var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};

	var listeners = {};
	var queue = [];
	var waiting = false;

	function log(message) {
		if (typeof console !== 'undefined' && console.log) {
			console.log('mraid: ' + message);
		}
	}

	function copy(object) {
		var result = {};
		for (var key in object) {
			if (object.hasOwnProperty(key)) {
				result[key] = object[key];
			}
		}
		return result;
	}

	function merge(target, source, keys) {
		for (var i = 0; i < keys.length; i++) {
			if (source[keys[i]] !== undefined) {
				target[keys[i]] = source[keys[i]];
			}
		}
	}

	function toPosition(position) {
		return {x: position.x, y: position.y, width: position.width, height: position.height};
	}

	function fire(event, args) {
		// A copy, so a listener may add or remove listeners while the event is delivered.
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			try {
				list[i].apply(null, args);
			} catch (e) {
				log('listener for ' + event + ' failed: ' + e);
			}
		}
	}

	function sendNext() {
		while (!waiting && queue.length > 0) {
			var call = queue.shift();
			// Set before the call, as nativeCallComplete may come back during it.
			waiting = true;
			try {
				ANDROIDMRAID.executeCommand(call.url);
			} catch (e) {
				waiting = false;
				log('cannot send ' + call.url + ': ' + e);
				fire('error', ['Cannot send command: ' + e, call.command]);
			}
		}
	}

	/**
	 * Queues mraid://command?query; undefined and null parameters are left out.
	 */
	function send(command, params) {
		var query = [];
		for (var key in params) {
			if (params.hasOwnProperty(key) && params[key] !== undefined && params[key] !== null) {
				query.push(encodeURIComponent(key) + '=' + encodeURIComponent(String(params[key])));
			}
		}
		queue.push({command: command, url: 'mraid://' + command + (query.length > 0 ? '?' + query.join('&') : '')});
		sendNext();
	}

	// The creative's API

	mraid.getVersion = function () {
		return '2.0';
	};

	mraid.addEventListener = function (event, listener) {
		if (!EVENTS.hasOwnProperty(event) || typeof listener !== 'function') {
			fire('error', ['Invalid event or listener: ' + event, 'addEventListener']);
			return;
		}
		var list = listeners[event] || (listeners[event] = []);
		for (var i = 0; i < list.length; i++) {
			if (list[i] === listener) {
				return;
			}
		}
		list.push(listener);
	};

	/**
	 * Without a listener, removes every listener of the event.
	 */
	mraid.removeEventListener = function (event, listener) {
		var list = listeners[event];
		if (!list) {
			return;
		}
		if (listener === undefined) {
			delete listeners[event];
			return;
		}
		for (var i = list.length - 1; i >= 0; i--) {
			if (list[i] === listener) {
				list.splice(i, 1);
			}
		}
	};

	mraid.getState = function () {
		return state;
	};

	mraid.getPlacementType = function () {
		return placementType;
	};

	mraid.isViewable = function () {
		return viewable;
	};

	mraid.close = function () {
		send('close');
	};

	mraid.expand = function (url) {
		send('expand', {url: url});
	};

	mraid.resize = function () {
		send('resize');
	};

	mraid.open = function (url) {
		send('open', {url: url});
	};

	mraid.playVideo = function (uri) {
		send('playVideo', {uri: uri});
	};

	mraid.storePicture = function (uri) {
		send('storePicture', {uri: uri});
	};

	mraid.createCalendarEvent = function (params) {
		send('createCalendarEvent', {event: JSON.stringify(params)});
	};

	mraid.useCustomClose = function (useCustomClose) {
		expandProperties.useCustomClose = !!useCustomClose;
		send('useCustomClose', {useCustomClose: expandProperties.useCustomClose});
	};

	mraid.getExpandProperties = function () {
		return {
			width: expandProperties.width !== undefined ? expandProperties.width : maxSize.width,
			height: expandProperties.height !== undefined ? expandProperties.height : maxSize.height,
			useCustomClose: expandProperties.useCustomClose,
			isModal: true
		};
	};

	mraid.setExpandProperties = function (properties) {
		merge(expandProperties, properties || {}, ['width', 'height', 'useCustomClose']);
		var current = mraid.getExpandProperties();
		send('setExpandProperties', {width: current.width, height: current.height, useCustomClose: current.useCustomClose});
	};

	mraid.getResizeProperties = function () {
		return copy(resizeProperties);
	};

	mraid.setResizeProperties = function (properties) {
		merge(resizeProperties, properties || {}, ['width', 'height', 'offsetX', 'offsetY', 'customClosePosition', 'allowOffscreen']);
		send('setResizeProperties', copy(resizeProperties));
	};

	mraid.getOrientationProperties = function () {
		return copy(orientationProperties);
	};

	mraid.setOrientationProperties = function (properties) {
		merge(orientationProperties, properties || {}, ['allowOrientationChange', 'forceOrientation']);
		send('setOrientationProperties', copy(orientationProperties));
	};

	mraid.getCurrentPosition = function () {
		return toPosition(currentPosition);
	};

	mraid.getDefaultPosition = function () {
		return toPosition(defaultPosition);
	};

	mraid.getMaxSize = function () {
		return {width: maxSize.width, height: maxSize.height};
	};

	mraid.getScreenSize = function () {
		return {width: screenSize.width, height: screenSize.height};
	};

	mraid.supports = function (feature) {
		return supportedFeatures[feature] === true;
	};

	// Called by the native side

	mraid.setMaxSize = function (size) {
		maxSize = {width: size.width, height: size.height};
	};

	mraid.setDefaultPosition = function (position) {
		defaultPosition = toPosition(position);
	};

	/**
	 * Fires sizeChange when the size changes, except while loading.
	 */
	mraid.setCurrentPosition = function (position) {
		var old = currentPosition;
		currentPosition = toPosition(position);
		if (state !== 'loading' && (old.width !== currentPosition.width || old.height !== currentPosition.height)) {
			fire('sizeChange', [currentPosition.width, currentPosition.height]);
		}
	};

	mraidbridge.fireReadyEvent = function () {
		fire('ready', []);
	};

	/**
	 * Takes any of placementType, supports, screenSize, viewable and state; viewable and state
	 * fire their change events when they change.
	 */
	mraidbridge.fireChangeEvent = function (properties) {
		if (properties.hasOwnProperty('placementType')) {
			placementType = properties.placementType;
		}
		if (properties.hasOwnProperty('supports')) {
			supportedFeatures = copy(properties.supports);
		}
		if (properties.hasOwnProperty('screenSize')) {
			screenSize = {width: properties.screenSize.width, height: properties.screenSize.height};
		}
		if (properties.hasOwnProperty('viewable') && !!properties.viewable !== viewable) {
			viewable = !!properties.viewable;
			fire('viewableChange', [viewable]);
		}
		if (properties.hasOwnProperty('state') && properties.state !== state) {
			state = properties.state;
			fire('stateChange', [state]);
		}
	};

	mraidbridge.fireErrorEvent = function (message, action) {
		fire('error', [message, action]);
	};

	/**
	 * The native side has finished a command, so the next queued one may go.
	 */
	mraidbridge.nativeCallComplete = function (command) {
		waiting = false;
		sendNext();
	};

	root.mraid = mraid;
	root.mraidbridge = mraidbridge;
})(typeof window !== 'undefined' ? window : this);
