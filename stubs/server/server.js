/*
 * STUB SERVER (for local runs and tests only): a small working stand-in for three outside services
 * that the wallet talks to and that can't be reached from here. Written from the app's callers.
 *   - the START block explorer (Insight-style REST API + socket.io room "inv"), explorer.startcoin.org
 *   - ShapeShift (getcoins, marketinfo, validateAddress, shift; data in shapeshift.json), shapeshift.io
 *   - the StartChat API (wallet/address, bitcoinwallet/backup, startcoinwallet/backup), api.startchat.org
 * One HTTPS server on 127.0.0.1:443; the services are told apart by path. All state is in memory and
 * starts empty: coins enter the ledger only through POST /stub/fund. Key and cert come from
 * <repo>/target/stub (made by start.sh). Env: API_SIGN_KEY, STUB_DIR, STUB_HOST, STUB_PORT.
 */
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const querystring = require('querystring');

const STUB_DIR = process.env.STUB_DIR || path.resolve(__dirname, '..', '..', 'target', 'stub');
const HOST = process.env.STUB_HOST || '127.0.0.1';
const PORT = Number(process.env.STUB_PORT || 443);
const SIGN_KEY = process.env.API_SIGN_KEY || 'startchat-wallet-sign-key';
const SHAPESHIFT = JSON.parse(fs.readFileSync(path.join(__dirname, 'shapeshift.json'), 'utf8'));
const COIN = 100000000;
const MAX_MONEY = 21000000 * COIN;
const START_VERSION = 125;

// ---------- hashing, Base58Check addresses ----------
const sha256 = (b) => crypto.createHash('sha256').update(b).digest();
const dsha256 = (b) => sha256(sha256(b));
const hash160 = (b) => crypto.createHash('ripemd160').update(sha256(b)).digest();
const revHex = (b) => Buffer.from(b).reverse().toString('hex');
const u32 = (n) => { const b = Buffer.alloc(4); b.writeUInt32LE(n >>> 0); return b; };
const B58 = '123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz';

function b58encode(buf) {
  let n = BigInt('0x0' + buf.toString('hex'));
  let s = '';
  while (n > 0n) { s = B58[Number(n % 58n)] + s; n /= 58n; }
  for (let i = 0; i < buf.length && buf[i] === 0; i++) s = '1' + s;
  return s;
}

function b58decode(str) {
  let n = 0n;
  for (const c of str) {
    const i = B58.indexOf(c);
    if (i < 0) return null;
    n = n * 58n + BigInt(i);
  }
  let hex = n === 0n ? '' : n.toString(16);
  if (hex.length % 2) hex = '0' + hex;
  let lead = 0;
  while (lead < str.length && str[lead] === '1') lead++;
  return Buffer.concat([Buffer.alloc(lead), Buffer.from(hex, 'hex')]);
}

function encodeAddress(version, h160) {
  const payload = Buffer.concat([Buffer.from([version]), h160]);
  return b58encode(Buffer.concat([payload, dsha256(payload).subarray(0, 4)]));
}

// {version, hash160} of a Base58Check P2PKH/P2SH-style address (1 version byte + 20 bytes), else null.
function decodeAddress(addr) {
  if (typeof addr !== 'string' || addr.length === 0 || addr.length > 64) return null;
  const raw = b58decode(addr);
  if (!raw || raw.length !== 25) return null;
  if (!dsha256(raw.subarray(0, 21)).subarray(0, 4).equals(raw.subarray(21))) return null;
  return { version: raw[0], hash160: Buffer.from(raw.subarray(1, 21)) };
}

const coinOf = (symbol) => SHAPESHIFT.coins[String(symbol).toUpperCase()];
function isValidAddress(addr, symbol) {
  const d = decodeAddress(addr);
  const coin = coinOf(symbol);
  return !!(d && coin && coin.addressVersions.includes(d.version));
}

// ---------- scripts and transactions ----------
const p2pkhScript = (h) => Buffer.concat([Buffer.from([0x76, 0xa9, 0x14]), h, Buffer.from([0x88, 0xac])]);
function p2pkhHash(s) {
  const ok = s.length === 25 && s[0] === 0x76 && s[1] === 0xa9 && s[2] === 0x14 && s[23] === 0x88 && s[24] === 0xac;
  return ok ? Buffer.from(s.subarray(3, 23)) : null;
}
const p2pkhAsm = (h) => `OP_DUP OP_HASH160 ${h.toString('hex')} OP_EQUALVERIFY OP_CHECKSIG`;

// Direct pushes only (opcodes 1..75); null if the script is anything else.
function scriptPushes(s) {
  const out = [];
  for (let o = 0; o < s.length;) {
    const op = s[o++];
    if (op < 1 || op > 75 || o + op > s.length) return null;
    out.push(s.subarray(o, o + op));
    o += op;
  }
  return out;
}

function varint(n) {
  if (n < 0xfd) return Buffer.from([n]);
  if (n <= 0xffff) { const b = Buffer.alloc(3); b[0] = 0xfd; b.writeUInt16LE(n, 1); return b; }
  const b = Buffer.alloc(5); b[0] = 0xfe; b.writeUInt32LE(n, 1); return b;
}

// tx: {version, ins: [{prevHash (32 bytes, wire order), index, script, sequence}], outs: [{value (sat), script}], locktime}
function serializeTx(tx, scriptOfInput = (inp) => inp.script) {
  const parts = [Buffer.alloc(4), varint(tx.ins.length)];
  parts[0].writeInt32LE(tx.version);
  tx.ins.forEach((inp, i) => {
    const script = scriptOfInput(inp, i);
    parts.push(inp.prevHash, u32(inp.index), varint(script.length), script, u32(inp.sequence));
  });
  parts.push(varint(tx.outs.length));
  for (const out of tx.outs) {
    const v = Buffer.alloc(8);
    v.writeBigInt64LE(BigInt(out.value));
    parts.push(v, varint(out.script.length), out.script);
  }
  parts.push(u32(tx.locktime));
  return Buffer.concat(parts);
}

function parseTx(raw) {
  let o = 0;
  const need = (n) => { if (o + n > raw.length) throw new Error('truncated transaction'); };
  const bytes = (n) => { need(n); const b = raw.subarray(o, o + n); o += n; return b; };
  const uint32 = () => bytes(4).readUInt32LE(0);
  const vint = () => {
    const f = bytes(1)[0];
    if (f < 0xfd) return f;
    if (f === 0xfd) return bytes(2).readUInt16LE(0);
    if (f === 0xfe) return uint32();
    throw new Error('varint too large');
  };
  const version = bytes(4).readInt32LE(0);
  const ins = [];
  const nIn = vint();
  if (nIn === 0) throw new Error('transaction has no inputs');
  for (let i = 0; i < nIn; i++) {
    const prevHash = Buffer.from(bytes(32));
    const index = uint32();
    const script = Buffer.from(bytes(vint()));
    ins.push({ prevHash, index, script, sequence: uint32() });
  }
  const outs = [];
  const nOut = vint();
  if (nOut === 0) throw new Error('transaction has no outputs');
  for (let n = 0; n < nOut; n++) {
    const v = bytes(8).readBigInt64LE(0);
    if (v < 0n || v > BigInt(MAX_MONEY)) throw new Error(`output ${n} has an out-of-range value`);
    outs.push({ value: Number(v), script: Buffer.from(bytes(vint())) });
  }
  const locktime = uint32();
  if (o !== raw.length) throw new Error('trailing bytes after the transaction');
  return { version, ins, outs, locktime };
}

// Legacy SIGHASH_ALL preimage for input i: every scriptSig emptied but input i's, which is the
// prevout's scriptPubKey; then the hash type as uint32 LE.
function sighashPreimage(tx, i, prevScript, hashType) {
  const body = serializeTx(tx, (inp, j) => (j === i ? prevScript : Buffer.alloc(0)));
  return Buffer.concat([body, u32(hashType)]);
}

// secp256k1 public key (33-byte compressed or 65-byte uncompressed) as a KeyObject, or null.
const P = 2n ** 256n - 2n ** 32n - 977n;
function modpow(b, e, m) {
  let r = 1n;
  b %= m;
  for (; e > 0n; e >>= 1n) { if (e & 1n) r = (r * b) % m; b = (b * b) % m; }
  return r;
}
function publicKeyOf(pub) {
  let x;
  let y;
  if (pub.length === 65 && pub[0] === 4) {
    x = pub.subarray(1, 33); y = pub.subarray(33);
  } else if (pub.length === 33 && (pub[0] === 2 || pub[0] === 3)) {
    const X = BigInt('0x' + pub.subarray(1).toString('hex'));
    if (X >= P) return null;
    const rhs = (modpow(X, 3n, P) + 7n) % P;
    let Y = modpow(rhs, (P + 1n) / 4n, P); // p = 3 mod 4
    if ((Y * Y) % P !== rhs) return null;
    if ((Y & 1n) !== BigInt(pub[0] & 1)) Y = (P - Y) % P;
    x = pub.subarray(1); y = Buffer.from(Y.toString(16).padStart(64, '0'), 'hex');
  } else {
    return null;
  }
  try {
    return crypto.createPublicKey({ format: 'jwk', key: { kty: 'EC', crv: 'secp256k1', x: x.toString('base64url'), y: y.toString('base64url') } });
  } catch (e) {
    return null;
  }
}

// ---------- the ledger ----------
const txs = new Map(); // txid -> record
const addrTxs = new Map(); // address -> [txid], oldest first
let tipHeight = 0;
let tipHash = '00'.repeat(32);
let io = null;

const toCoins = (sat) => sat / COIN;
function parseAmount(s) {
  const m = /^\s*(\d{1,8})(?:\.(\d{1,8}))?\s*$/.exec(String(s == null ? '' : s));
  if (!m) return null;
  const sat = Number(m[1]) * COIN + Number((m[2] || '').padEnd(8, '0'));
  return sat > 0 && sat <= MAX_MONEY ? sat : null;
}

class Reject extends Error {}

// Mines rec in a block of its own, indexes its addresses and tells the "inv" room.
function mine(rec) {
  tipHeight += 1;
  rec.height = tipHeight;
  rec.time = Math.floor(Date.now() / 1000);
  tipHash = revHex(dsha256(Buffer.concat([Buffer.from(tipHash, 'hex'), Buffer.from(rec.txid, 'hex'), u32(rec.height), u32(rec.time)])));
  rec.blockhash = tipHash;
  txs.set(rec.txid, rec);
  const touched = new Set([...rec.vin.map((v) => v.addr), ...rec.vout.map((v) => v.addr)].filter(Boolean));
  for (const a of touched) {
    if (!addrTxs.has(a)) addrTxs.set(a, []);
    addrTxs.get(a).push(rec.txid);
  }
  const valueOut = toCoins(rec.vout.reduce((s, v) => s + v.valueSat, 0));
  if (io) io.to('inv').emit('tx', { txid: rec.txid, valueOut });
  return rec.txid;
}

function outputsOf(tx) {
  return tx.outs.map((out) => ({
    valueSat: out.value, script: out.script, addr: encodeAddress(START_VERSION, p2pkhHash(out.script)),
    spentTxId: null, spentIndex: null, spentHeight: null, spentTs: null,
  }));
}

function fund(address, amount) {
  const d = decodeAddress(address);
  if (!d || d.version !== START_VERSION) throw new Reject('Invalid address');
  const sat = parseAmount(amount);
  if (sat === null) throw new Reject('Invalid amount');
  const coinbase = Buffer.concat([Buffer.from([4]), u32(tipHeight + 1), Buffer.from([8]), crypto.randomBytes(8)]);
  const tx = {
    version: 1, locktime: 0,
    ins: [{ prevHash: Buffer.alloc(32), index: 0xffffffff, script: coinbase, sequence: 0xffffffff }],
    outs: [{ value: sat, script: p2pkhScript(d.hash160) }],
  };
  const raw = serializeTx(tx);
  return mine({
    txid: revHex(dsha256(raw)), version: tx.version, locktime: tx.locktime, size: raw.length,
    vin: [{ coinbase: coinbase.toString('hex'), sequence: 0xffffffff }], vout: outputsOf(tx),
  });
}

function acceptRawTx(hex) {
  if (typeof hex !== 'string' || !/^(?:[0-9a-fA-F]{2})+$/.test(hex)) throw new Reject('rawtx is missing or not hex');
  const raw = Buffer.from(hex, 'hex');
  let tx;
  try { tx = parseTx(raw); } catch (e) { throw new Reject('Cannot decode transaction: ' + e.message); }
  const txid = revHex(dsha256(raw));
  if (txs.has(txid)) throw new Reject(`Transaction ${txid} is already in the ledger`);
  const seen = new Set();
  const prevs = tx.ins.map((inp, i) => {
    const key = revHex(inp.prevHash) + ':' + inp.index;
    if (seen.has(key)) throw new Reject(`Input ${i} spends ${key} a second time in this transaction`);
    seen.add(key);
    const prevTx = txs.get(revHex(inp.prevHash));
    const prev = prevTx && prevTx.vout[inp.index];
    if (!prev) throw new Reject(`Input ${i}: prevout ${key} does not exist`);
    if (prev.spentTxId) throw new Reject(`Input ${i}: prevout ${key} is already spent by ${prev.spentTxId}`);
    return prev;
  });
  tx.outs.forEach((out, n) => {
    if (!p2pkhHash(out.script)) throw new Reject(`Output ${n} is not a P2PKH script`);
  });
  const inSat = prevs.reduce((s, p) => s + p.valueSat, 0);
  const outSat = tx.outs.reduce((s, o) => s + o.value, 0);
  if (outSat > inSat) throw new Reject(`Outputs (${outSat} sat) exceed inputs (${inSat} sat)`);
  tx.ins.forEach((inp, i) => {
    const pushes = scriptPushes(inp.script);
    if (!pushes || pushes.length !== 2) throw new Reject(`Input ${i}: scriptSig is not <signature> <public key>`);
    const [sigAndType, pub] = pushes;
    const hashType = sigAndType[sigAndType.length - 1];
    if (hashType !== 1) throw new Reject(`Input ${i}: hash type ${hashType} is not SIGHASH_ALL`);
    if (!hash160(pub).equals(p2pkhHash(prevs[i].script))) throw new Reject(`Input ${i}: public key does not match the prevout's address`);
    const key = publicKeyOf(pub);
    if (!key) throw new Reject(`Input ${i}: invalid public key`);
    // crypto.verify hashes its data once more with SHA-256, so this checks the double SHA-256 digest.
    const data = sha256(sighashPreimage(tx, i, prevs[i].script, hashType));
    let ok = false;
    try { ok = crypto.verify('sha256', data, key, sigAndType.subarray(0, -1)); } catch (e) { ok = false; }
    if (!ok) throw new Reject(`Input ${i}: signature does not verify`);
  });
  const rec = {
    txid, version: tx.version, locktime: tx.locktime, size: raw.length, vout: outputsOf(tx),
    vin: tx.ins.map((inp, i) => ({
      txid: revHex(inp.prevHash), vout: inp.index, sequence: inp.sequence, scriptSig: inp.script,
      addr: prevs[i].addr, valueSat: prevs[i].valueSat,
    })),
  };
  prevs.forEach((p, i) => Object.assign(p, { spentTxId: txid, spentIndex: i, spentHeight: tipHeight + 1, spentTs: Math.floor(Date.now() / 1000) }));
  return mine(rec);
}

function txJson(rec) {
  const valueOutSat = rec.vout.reduce((s, v) => s + v.valueSat, 0);
  const coinbase = !!rec.vin[0].coinbase;
  const valueInSat = coinbase ? 0 : rec.vin.reduce((s, v) => s + v.valueSat, 0);
  const vin = rec.vin.map((v, n) => (v.coinbase ? { coinbase: v.coinbase, n, sequence: v.sequence } : {
    txid: v.txid, vout: v.vout, n, sequence: v.sequence, addr: v.addr, valueSat: v.valueSat, value: toCoins(v.valueSat),
    scriptSig: { hex: v.scriptSig.toString('hex'), asm: (scriptPushes(v.scriptSig) || []).map((b) => b.toString('hex')).join(' ') },
    doubleSpentTxID: null,
  }));
  const vout = rec.vout.map((v, n) => ({
    value: toCoins(v.valueSat), n,
    scriptPubKey: { hex: v.script.toString('hex'), asm: p2pkhAsm(p2pkhHash(v.script)), addresses: [v.addr], type: 'pubkeyhash' },
    spentTxId: v.spentTxId, spentIndex: v.spentIndex, spentHeight: v.spentHeight, spentTs: v.spentTs,
  }));
  const json = {
    txid: rec.txid, version: rec.version, locktime: rec.locktime, vin, vout,
    blockhash: rec.blockhash, blockheight: rec.height, confirmations: tipHeight - rec.height + 1,
    time: rec.time, blocktime: rec.time, valueOut: toCoins(valueOutSat), size: rec.size,
  };
  if (coinbase) json.isCoinBase = true;
  return Object.assign(json, { valueIn: toCoins(valueInSat), fees: coinbase ? 0 : toCoins(valueInSat - valueOutSat) });
}

function addrJson(addr) {
  let received = 0;
  let sent = 0;
  const ids = addrTxs.get(addr) || [];
  for (const id of ids) {
    for (const v of txs.get(id).vout) {
      if (v.addr !== addr) continue;
      received += v.valueSat;
      if (v.spentTxId) sent += v.valueSat;
    }
  }
  return {
    addrStr: addr, balance: toCoins(received - sent), balanceSat: received - sent,
    totalReceived: toCoins(received), totalReceivedSat: received, totalSent: toCoins(sent), totalSentSat: sent,
    unconfirmedBalance: 0, unconfirmedBalanceSat: 0, unconfirmedTxApperances: 0,
    txApperances: ids.length, transactions: ids.slice().reverse(),
  };
}

// ---------- HTTP plumbing ----------
// JSON with numbers in plain decimal notation (1e-8 is written 0.00000001).
function toJson(value) {
  const mark = (k, v) => (typeof v === 'number' && Math.abs(v) < 1 && /e/i.test(String(v)) ? '\u0000num:' + v.toFixed(8).replace(/\.?0+$/, '') : v);
  return JSON.stringify(value, mark).replace(/"\\u0000num:(-?[0-9.]+)"/g, '$1');
}

function send(res, status, body, note) {
  const isText = typeof body === 'string';
  const data = isText ? body : toJson(body);
  res.note = note || (isText && status >= 400 ? body : undefined) || (!isText && body && typeof body.error === 'string' ? body.error : undefined);
  res.writeHead(status, { 'Content-Type': isText ? 'text/plain; charset=utf-8' : 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(data) });
  res.end(data);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => { size += c.length; if (size > 16 * 1024 * 1024) { reject(new Error('body too large')); req.destroy(); } else chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
    req.on('error', reject);
  });
}

// The body's fields: a JSON object (json is then that object too) or form fields.
function parseBody(text, contentType) {
  if (!text) return { fields: {}, json: null };
  if (/json/i.test(contentType || '') || /^\s*\{/.test(text)) {
    try {
      const v = JSON.parse(text);
      if (v && typeof v === 'object' && !Array.isArray(v)) return { fields: v, json: v };
    } catch (e) { /* not JSON: read it as a form */ }
  }
  return { fields: querystring.parse(text), json: null };
}

// ---------- StartChat API ----------
const apiResult = (res, status, errorMessage = null, body = null) => send(res, 200, { error: status, errorMessage, body }, status);
const javaStr = (v) => (v === undefined || v === null ? 'null' : String(v));
const empty = (v) => v === undefined || v === null || v === '';
const hmacHex = (s) => crypto.createHmac('sha256', SIGN_KEY).update(s, 'utf8').digest('hex');
const signOk = (obj, text) => typeof obj.sign === 'string' && obj.sign.toLowerCase() === hmacHex(text);
const walletParamsText = (o) => 'WalletParameters' + javaStr(o.bitcoinAddress) + javaStr(o.startcoinAddress) + javaStr(o.deviceId) + javaStr(o.userId);
const walletBackupText = (o) => 'WalletBackup' + javaStr(o.userId) + javaStr(o.deviceId) + javaStr(o.wallet);
const numberish = (v) => (typeof v === 'string' && /^-?\d+$/.test(v) ? Number(v) : v);

const userAddresses = new Map(); // userId -> {userId, bitcoinAddress, startcoinAddress}
const backups = { bitcoinwallet: new Map(), startcoinwallet: new Map() }; // "userId/deviceId" -> {userId, deviceId, wallet}

// The request object: JSON in the wallet_params parameter (query or form), else a JSON body itself.
// null when there is none, undefined when it is not a JSON object.
function requestObject(params, jsonBody) {
  let v = params.wallet_params;
  if (v === undefined) return jsonBody || null;
  if (Array.isArray(v)) v = v[0];
  if (typeof v === 'object' && v !== null) return v;
  if (typeof v !== 'string' || v === '') return null;
  try { const o = JSON.parse(v); return o && typeof o === 'object' && !Array.isArray(o) ? o : undefined; } catch (e) { return undefined; }
}

function walletAddress(req, res, params, jsonBody) {
  if (req.method !== 'POST' && req.method !== 'GET') return apiResult(res, 'METHOD_NOT_SUPPORTED', `${req.method} is not supported here`);
  const o = requestObject(params, jsonBody);
  if (o === null) return apiResult(res, 'EMPTY_PARAMETER', 'wallet_params is missing');
  if (o === undefined) return apiResult(res, 'INTERNAL_ERROR', 'wallet_params is not a JSON object');
  if (!signOk(o, walletParamsText(o))) return apiResult(res, 'INVALID_SIGN_PARAM', 'sign is missing or wrong');
  if (empty(o.userId) || empty(o.deviceId)) return apiResult(res, 'EMPTY_PARAMETER', 'userId and deviceId are required');
  const userId = numberish(o.userId);
  if (req.method === 'GET') {
    const u = userAddresses.get(String(userId));
    return u ? apiResult(res, 'SUCCESS', null, u) : apiResult(res, 'INTERNAL_ERROR', `no wallet addresses stored for user ${userId}`);
  }
  if (empty(o.bitcoinAddress) || empty(o.startcoinAddress)) return apiResult(res, 'EMPTY_PARAMETER', 'bitcoinAddress and startcoinAddress are required');
  if (!isValidAddress(o.bitcoinAddress, 'BTC')) return apiResult(res, 'INVALID_WALLET_ADDRESS', `invalid bitcoin address ${o.bitcoinAddress}`);
  if (!isValidAddress(o.startcoinAddress, 'START')) return apiResult(res, 'INVALID_WALLET_ADDRESS', `invalid startcoin address ${o.startcoinAddress}`);
  userAddresses.set(String(userId), { userId, bitcoinAddress: o.bitcoinAddress, startcoinAddress: o.startcoinAddress });
  return apiResult(res, 'SUCCESS');
}

function walletBackup(store, req, res, params, jsonBody) {
  if (req.method !== 'PUT' && req.method !== 'GET') return apiResult(res, 'METHOD_NOT_SUPPORTED', `${req.method} is not supported here`);
  const o = requestObject(params, jsonBody);
  if (o === null) return apiResult(res, 'EMPTY_PARAMETER', 'the wallet backup object is missing');
  if (o === undefined) return apiResult(res, 'INTERNAL_ERROR', 'the wallet backup object is not JSON');
  if (!signOk(o, walletBackupText(o))) return apiResult(res, 'INVALID_SIGN_PARAM', 'sign is missing or wrong');
  if (empty(o.userId) || empty(o.deviceId)) return apiResult(res, 'EMPTY_PARAMETER', 'userId and deviceId are required');
  const key = `${o.userId}/${o.deviceId}`;
  if (req.method === 'GET') {
    const b = store.get(key);
    return b ? apiResult(res, 'SUCCESS', null, b) : apiResult(res, 'INTERNAL_ERROR', `no wallet backup stored for user ${o.userId} device ${o.deviceId}`);
  }
  if (empty(o.wallet)) return apiResult(res, 'EMPTY_PARAMETER', 'wallet is required');
  store.set(key, { userId: numberish(o.userId), deviceId: String(o.deviceId), wallet: String(o.wallet) });
  return apiResult(res, 'SUCCESS');
}

// ---------- routes ----------
async function handle(req, res) {
  // Repeated slashes count as one (a leading "//" would otherwise read as a host name).
  const q = req.url.indexOf('?');
  const rawPath = (q < 0 ? req.url : req.url.slice(0, q)).replace(/\/{2,}/g, '/');
  const url = new URL(rawPath + (q < 0 ? '' : req.url.slice(q)), 'https://localhost');
  let p = url.pathname;
  if (p.length > 1) p = p.replace(/\/$/, '');
  const seg = p.split('/').slice(1).map((s) => { try { return decodeURIComponent(s); } catch (e) { return s; } });
  const bodyText = await readBody(req);
  const body = parseBody(bodyText, req.headers['content-type']);
  const params = { ...Object.fromEntries(url.searchParams), ...body.fields };
  const jsonBody = body.json;
  const m = req.method;
  try {
    // START explorer
    if (p === '/api/status' && m === 'GET') return send(res, 200, { info: { blocks: tipHeight, bestblockhash: tipHash, transactions: txs.size }, pid: process.pid });
    if (seg[0] === 'api' && seg[1] === 'tx' && seg.length === 3 && m === 'GET' && seg[2] !== 'send') {
      const rec = txs.get(seg[2].toLowerCase());
      return rec ? send(res, 200, txJson(rec)) : send(res, 404, 'Not found');
    }
    if (p === '/api/tx/send' && m === 'POST') {
      const txid = acceptRawTx(params.rawtx);
      return send(res, 200, { txid }, `accepted ${txid}`);
    }
    if (seg[0] === 'api' && seg[1] === 'addr' && seg.length === 3 && m === 'GET') {
      const d = decodeAddress(seg[2]);
      return d && d.version === START_VERSION ? send(res, 200, addrJson(seg[2])) : send(res, 400, 'Invalid address');
    }
    if (p === '/stub/fund' && m === 'POST') {
      const txid = fund(params.address, params.amount);
      return send(res, 200, { txid }, `funded ${params.address} ${params.amount} in ${txid}`);
    }
    // ShapeShift
    if (p === '/getcoins' && m === 'GET') {
      const coins = {};
      for (const [sym, c] of Object.entries(SHAPESHIFT.coins)) coins[sym] = { name: c.name, symbol: c.symbol, image: c.image, status: c.status };
      return send(res, 200, coins);
    }
    if (seg[0] === 'marketinfo' && seg.length === 2 && m === 'GET') {
      const pair = seg[1].toLowerCase();
      const mk = SHAPESHIFT.markets[pair];
      return send(res, 200, mk ? { pair, rate: mk.rate, limit: mk.limit, minimum: mk.minimum, minerFee: mk.minerFee } : { error: `Unknown pair ${seg[1]}` });
    }
    if (seg[0] === 'validateAddress' && seg.length === 3 && m === 'GET') {
      if (!coinOf(seg[2])) return send(res, 200, { error: `Unknown coin ${seg[2]}` });
      return send(res, 200, { isvalid: isValidAddress(seg[1], seg[2]) });
    }
    if (p === '/shift' && (m === 'POST' || m === 'GET')) {
      const pair = String(params.pair || '').toLowerCase();
      const [from, to] = pair.split('_');
      if (!SHAPESHIFT.markets[pair] || !coinOf(from) || !coinOf(to)) return send(res, 200, { error: `Unknown pair ${params.pair}` });
      if (!isValidAddress(params.withdrawal, to)) return send(res, 200, { error: `Invalid withdrawal address for ${to.toUpperCase()}` });
      if (!isValidAddress(params.return, from)) return send(res, 200, { error: `Invalid return address for ${from.toUpperCase()}` });
      const fromCoin = coinOf(from);
      const deposit = encodeAddress(fromCoin.addressVersions[0], crypto.randomBytes(20));
      return send(res, 200, { deposit, depositType: coinOf(from).symbol, withdrawal: params.withdrawal, withdrawalType: coinOf(to).symbol }, `deposit ${deposit}`);
    }
    // StartChat API
    if (p === '/wallet/address') return walletAddress(req, res, params, jsonBody);
    if (p === '/bitcoinwallet/backup' || p === '/startcoinwallet/backup') return walletBackup(backups[seg[0]], req, res, params, jsonBody);
    return send(res, 404, 'Not found');
  } catch (e) {
    if (e instanceof Reject) return send(res, 400, e.message);
    throw e;
  }
}

const server = https.createServer({
  key: fs.readFileSync(path.join(STUB_DIR, 'key.pem')),
  cert: fs.readFileSync(path.join(STUB_DIR, 'cert.pem')),
}, (req, res) => {
  const started = Date.now();
  res.on('finish', () => {
    const note = res.note ? ` ${String(res.note).slice(0, 200)}` : '';
    console.log(`${new Date().toISOString()} ${req.method} ${req.headers.host || '-'} ${req.url} -> ${res.statusCode} ${Date.now() - started}ms${note}`);
  });
  handle(req, res).catch((e) => {
    console.error(e);
    if (!res.headersSent) send(res, 500, 'Internal error: ' + e.message);
  });
});

io = require('socket.io')(server, { path: '/socket.io', serveClient: false });
io.on('connection', (socket) => {
  console.log(`${new Date().toISOString()} socket.io connect ${socket.id}`);
  socket.on('subscribe', (room) => {
    console.log(`${new Date().toISOString()} socket.io ${socket.id} subscribe ${room}`);
    socket.join(String(room));
  });
  socket.on('unsubscribe', (room) => socket.leave(String(room)));
  socket.on('disconnect', (reason) => console.log(`${new Date().toISOString()} socket.io disconnect ${socket.id} ${reason}`));
});

server.on('error', (e) => { console.error(`cannot listen on ${HOST}:${PORT}: ${e.message}`); process.exit(1); });
server.listen(PORT, HOST, () => console.log(`${new Date().toISOString()} stub server listening on https://${HOST}:${PORT}`));
for (const sig of ['SIGTERM', 'SIGINT']) {
  process.on(sig, () => { console.log(`${new Date().toISOString()} ${sig}, stopping`); io.close(); server.close(); process.exit(0); });
}
