document.body.addEventListener('click', function () {
    sl_js_interface.bodyClick();
});
