// Injected by WebViewStepViewModel into a web view form step's page once it has loaded. The page
// gives its answers through window.getResult() as one object keyed by form item index
// ({"0": "abc", "1": "true", "2": ["a", "b"]}) and takes saved answers in the same shape through
// window.setResult(object); it may set window.lorvirixSettings {displayBackButton,
// displaySkipButton, displayNextButton} and call lorvirixNext(), lorvirixBack() or lorvirixSkip()
// itself. LorvirixBridge is the app's WebAppInterface (R.string.md_webview_javascript_prefix).
(function () {
    var bridge = window.LorvirixBridge;

    function result() {
        if (typeof window.getResult !== 'function') return null;
        var value = window.getResult();
        return value === null || value === undefined ? null : JSON.stringify(value);
    }

    window.lorvirixGetResult = function () { bridge.getStepResult(result()); };
    window.lorvirixNext = function () { bridge.goForward(result()); };
    window.lorvirixBack = function () { bridge.goBackward(result()); };
    window.lorvirixSkip = function () { bridge.skip(); };

    window.lorvirixSetResult = function (value) {
        if (typeof window.setResult === 'function') {
            window.setResult(value === undefined ? JSON.parse(bridge.setStepResult()) : value);
        }
    };

    window.lorvirixUpdateUISettings = function () {
        var settings = window.lorvirixSettings || {};
        var optional = typeof lorvirixIsOptional !== 'undefined' && lorvirixIsOptional;
        bridge.updateSettings(
            !!settings.displayBackButton,
            settings.displaySkipButton === undefined ? optional : !!settings.displaySkipButton,
            settings.displayNextButton === undefined ? true : !!settings.displayNextButton);
    };
})();
