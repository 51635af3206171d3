/* Stands in for Zepto's touch module on the message page: $(..).tap(fn) runs fn on a tap
   (a click in the WebView). */
(function ($) {
    $.fn.tap = function (fn) { return this.on('click', fn); };
})(window.Zepto);
