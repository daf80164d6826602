// A stand-in client: draws the track and reports its build to the shell.
(function () {
  var c = document.getElementById('track').getContext('2d');
  c.fillStyle = '#3a7'; c.fillRect(40, 40, 560, 280);
  c.fillStyle = '#102030'; c.fillRect(120, 100, 400, 160);
  if (window.DGAndroid) window.DGAndroid.note('where', 'menu');
})();
