// The page: the recent list and the viewer. D is MainActivity's bridge.
import * as pdfjs from './pdf.min.mjs';

pdfjs.GlobalWorkerOptions.workerSrc = 'pdf.worker.min.mjs';
const $ = id => document.getElementById(id);
let current = null; // the entry shown in the viewer

window.busy = on => { $('busy').hidden = !on; };

function size(n) {
  return n < 1048576 ? Math.ceil(n / 1024) + ' KB' : (n / 1048576).toFixed(1).replace('.', ',') + ' MB';
}

function drawList() {
  const list = JSON.parse(D.recent());
  $('list').replaceChildren(...list.map(e => {
    const li = document.createElement('li');
    li.innerHTML = '<div><b></b><br><small></small></div><button>Teilen</button><button>Entfernen</button>';
    li.querySelector('b').textContent = e.name;
    li.querySelector('small').textContent = e.type.toUpperCase() + ' · ' + size(e.size) + ' · '
        + new Date(e.opened).toLocaleString('de-DE', { dateStyle: 'short', timeStyle: 'short' });
    const [share, remove] = li.querySelectorAll('button');
    li.onclick = () => openDoc(e);
    share.onclick = ev => { ev.stopPropagation(); D.share(e.id); };
    remove.onclick = ev => { ev.stopPropagation(); D.remove(e.id); drawList(); };
    return li;
  }));
  $('empty').hidden = list.length > 0;
}

function show(viewer) {
  $('home').hidden = $('open').hidden = viewer;
  $('pages').hidden = $('back').hidden = !viewer;
}

async function renderPdf(data, box, entry) {
  const pdf = await pdfjs.getDocument({ data, standardFontDataUrl: 'standard_fonts/' }).promise;
  for (let n = 1; n <= pdf.numPages && current === entry; n++) {
    const page = await pdf.getPage(n);
    const scale = box.clientWidth / page.getViewport({ scale: 1 }).width * devicePixelRatio;
    const viewport = page.getViewport({ scale });
    const canvas = box.appendChild(document.createElement('canvas'));
    canvas.width = viewport.width;
    canvas.height = viewport.height;
    await page.render({ canvasContext: canvas.getContext('2d'), viewport }).promise;
  }
  return box.children;
}

async function renderDocx(data, box) {
  await docx.renderAsync(data, box);
  const pages = box.querySelectorAll('section.docx');
  // Shrinks pages wider than the screen to fit it.
  if (pages.length) box.querySelector('.docx-wrapper').style.zoom = Math.min(1, box.clientWidth / (pages[0].offsetWidth + 16));
  return pages;
}

// Scrolls to the stored page, then reports the page in view whenever it changes.
function follow(entry, pages) {
  let shown = Math.min(entry.page || 1, pages.length);
  pages[shown - 1]?.scrollIntoView();
  onscroll = () => {
    let n = 1;
    for (let i = 0; i < pages.length; i++) if (pages[i].getBoundingClientRect().top < innerHeight / 2) n = i + 1;
    if (n !== shown) D.page(entry.id, shown = n);
  };
}

window.openDoc = async entry => {
  D.opened(entry.id);
  current = entry;
  onscroll = null;
  $('title').textContent = entry.name;
  $('pages').replaceChildren();
  show(true);
  busy(true);
  try {
    const res = await fetch('doc/' + entry.id);
    if (!res.ok) throw new Error(res.status);
    const data = new Uint8Array(await res.arrayBuffer());
    const pages = await (entry.type === 'pdf' ? renderPdf : renderDocx)(data, $('pages'), entry);
    if (current === entry) follow(entry, pages);
  } catch (e) {
    if (current === entry) {
      D.toast('Das Dokument lässt sich nicht anzeigen.');
      goBack();
    }
  }
  busy(false);
};

window.goBack = () => {
  if (!current) return false;
  current = onscroll = null;
  $('pages').replaceChildren();
  $('title').textContent = 'Dokumente';
  show(false);
  drawList();
  return true;
};

$('back').onclick = goBack;
$('open').onclick = () => D.pick();
drawList();
D.ready();
