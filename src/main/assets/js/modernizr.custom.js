/* Stands in for the Modernizr feature test the step page loads: it only marks the page as
   script-enabled (html class "no-js" becomes "js"); the timeline styles need nothing more. */
(function (root) {
    root.className = root.className.replace(/\bno-js\b/, '') + ' js';
})(document.documentElement);
