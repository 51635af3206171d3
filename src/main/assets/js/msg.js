/* System message page. A tap on a title opens the mail (window.moa.itemClick). showPage(true)
   enters "no longer remind" mode: taps tick messages, and the bottom button sends the ticked ids
   joined by ";" (window.moa.noReMind). showPage(false) leaves the mode and clears the ticks. */
var editing = false;

function showPage(flag) {
    editing = flag === true || flag === 'true';
    if (editing) {
        $(document.body).addClass('editing');
        $('#noremind-btn').removeClass('hidden');
    } else {
        $(document.body).removeClass('editing');
        $('#noremind-btn').addClass('hidden');
        $('.edit-icon').removeClass('checked');
    }
}

$('.message-block').tap(function (e) {
    var block = $(this);
    if (editing) {
        block.find('.edit-icon').toggleClass('checked');
    } else if ($(e.target).closest('.message-title').length > 0) {
        window.moa.itemClick(block.find('.message-title').attr('data-mailid'));
    }
});

$('#noremind-btn').tap(function (e) {
    e.preventDefault();
    var ids = [];
    $('.edit-icon').each(function () {
        if (this.classList.contains('checked')) ids.push(this.getAttribute('data-id'));
    });
    if (ids.length > 0) {
        window.moa.noReMind(ids.join(';'));
    }
});
