// The page-side half of the JavaScript bridge stand-in (stubs/main/com/salesforce/nimbus). Each plugin
// that the WebViewBridge binds is the JavaScript interface "_<pluginName>"; the page calls it as
// __nimbus.plugins.<pluginName>.<method>(args...), which returns a promise. Object arguments go
// as JSON, function arguments as callback ids. Native code settles the promise through
// __nimbus.resolvePromise(promiseId, result, error) and calls callbacks through
// __nimbus.callCallback(callbackId, args...) until __nimbus.releaseCallback(callbackId).
(function () {
  if (window.__nimbus) {
    return;
  }

  var promises = {};
  var callbacks = {};
  var lastId = 0;

  function nextId() {
    lastId += 1;
    return String(lastId);
  }

  function encode(arg) {
    if (typeof arg === 'function') {
      var callbackId = nextId();
      callbacks[callbackId] = arg;
      return callbackId;
    }
    return typeof arg === 'string' ? arg : JSON.stringify(arg);
  }

  function invoke(native, method, args) {
    return new Promise(function (resolve, reject) {
      var promiseId = nextId();
      promises[promiseId] = { resolve: resolve, reject: reject };
      var encoded = [JSON.stringify({ promiseId: promiseId })].concat(args.map(encode));
      try {
        native[method].apply(native, encoded);
      } catch (e) {
        delete promises[promiseId];
        reject(e);
      }
    });
  }

  function pluginProxy(native) {
    return new Proxy({}, {
      get: function (target, method) {
        return function () {
          return invoke(native, method, Array.prototype.slice.call(arguments));
        };
      }
    });
  }

  window.__nimbus = {
    plugins: new Proxy({}, {
      get: function (target, name) {
        var native = window['_' + String(name)];
        return native ? pluginProxy(native) : undefined;
      }
    }),

    resolvePromise: function (promiseId, result, error) {
      var promise = promises[promiseId];
      if (!promise) {
        return;
      }
      delete promises[promiseId];
      if (error !== null && error !== undefined) {
        promise.reject(error);
      } else {
        promise.resolve(result);
      }
    },

    callCallback: function (callbackId) {
      var callback = callbacks[callbackId];
      if (callback) {
        callback.apply(null, Array.prototype.slice.call(arguments, 1));
      }
    },

    releaseCallback: function (callbackId) {
      delete callbacks[callbackId];
    }
  };
})();
