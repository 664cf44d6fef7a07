// Stand-in for the licence API, on localhost:8081: GET /manager-sheet always answers [] (no sheet is
// licensed here); GET /task?sheetId=&phone= answers the phone's numbers to search from tasks.json.
const http = require('http');
const tasks = require('./tasks.json');

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  let body;
  if (url.pathname === '/manager-sheet') body = [];
  else if (url.pathname === '/task') body = tasks[url.searchParams.get('phone')] || [];
  else return res.writeHead(404).end();
  res.writeHead(200, {'Content-Type': 'application/json'}).end(JSON.stringify(body));
}).listen(8081, '127.0.0.1');
