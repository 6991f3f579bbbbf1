// Stand-in for the provisioning server that BeeVoIP clients talk to (the real one is not available
// here). One HTTP server on one port, on 127.0.0.1 only: the WebSocket at /ws (activation, config,
// config_update, update_available) and GET /downloads/<name> for the update installers.
// Usage: node server.js [port] [codes.json] [downloads-dir]   (port 0 takes a free one)
// Lines typed on standard input push to every connected client: "config", "update <file>".
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const readline = require('readline');
const { WebSocketServer } = require('ws');

const port = Number(process.argv[2] || 8787);
const dataFile = path.resolve(process.argv[3] || path.join(__dirname, 'codes.json'));
const downloadsDir = path.resolve(process.argv[4] || path.join(__dirname, 'downloads'));
// Tokens live beside the data, so a restarted stand-in still knows the clients it activated.
const tokensFile = path.join(path.dirname(dataFile), 'tokens.json');

const readJson = (file, fallback) => (fs.existsSync(file) ? JSON.parse(fs.readFileSync(file, 'utf8')) : fallback);
const tokens = readJson(tokensFile, {});
// Read afresh on every request, so an edited data file is served at the next config.
const account = (code) => readJson(dataFile, {})[code];

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const file = url.pathname.startsWith('/downloads/')
    ? path.join(downloadsDir, path.basename(decodeURIComponent(url.pathname))) : null;
  const stat = file && fs.existsSync(file) ? fs.statSync(file) : null;
  if (req.method !== 'GET' || !stat || !stat.isFile()) {
    res.writeHead(404).end('Non trovato');
    return;
  }
  res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': stat.size });
  fs.createReadStream(file).pipe(res);
});

const wss = new WebSocketServer({ server, path: '/ws' });
const clients = new Set();

function sendConfig(ws, code) {
  const acc = account(code);
  if (!acc) return ws.close(4003, 'Account non piu valido');
  ws.send(JSON.stringify({ type: 'config', config: acc.config, displayName: acc.displayName }));
}

wss.on('connection', (ws, req) => {
  const token = new URL(req.url, 'http://localhost').searchParams.get('token');
  if (token !== null) {
    const code = tokens[token];
    if (!code) return ws.close(4001, 'Token sconosciuto');
    clients.add(ws);
    ws.on('close', () => clients.delete(ws));
    console.log(`client connesso (${code})`);
    sendConfig(ws, code);
    ws.on('message', (data) => {
      const msg = JSON.parse(data);
      if (msg.type === 'get_config') sendConfig(ws, code);
    });
    return;
  }
  ws.on('message', (data) => {
    const msg = JSON.parse(data);
    if (msg.type !== 'activate') return;
    const code = String(msg.code || '');
    const acc = code && account(code);
    if (!acc) {
      ws.send(JSON.stringify({ type: 'error', message: 'Codice di attivazione non valido' }));
      return;
    }
    const newToken = crypto.randomBytes(16).toString('hex');
    tokens[newToken] = code;
    fs.writeFileSync(tokensFile, JSON.stringify(tokens, null, 2));
    console.log(`attivato ${code}`);
    ws.send(JSON.stringify({ type: 'activate_ok', token: newToken, displayName: acc.displayName, config: acc.config }));
    ws.close(1000, 'Attivazione completata');
  });
});

function push(msg) {
  for (const ws of clients) ws.send(JSON.stringify(msg));
  console.log(`${msg.type} inviato a ${clients.size} client`);
}

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const [cmd, file] = line.trim().split(/\s+/);
  if (cmd === 'config') push({ type: 'config_update' });
  else if (cmd === 'update' && file) push({ type: 'update_available', downloadPath: '/downloads/' + encodeURIComponent(file) });
  else if (cmd) console.log('comandi: config | update <file>');
});

server.listen(port, '127.0.0.1', () => {
  console.log(`Provisioning stand-in in ascolto su http://127.0.0.1:${server.address().port}`);
});
