var log = require('internal').log;

log('debug', new Date() + 'Creating database');

db._createDatabase('${DBNAME}');

db._useDatabase('${DBNAME}');

log('debug', new Date() + 'Database created');
var aqlFunctions = require('@arangodb/aql/functions');

log('debug', new Date() + 'Registering function CREATE::ORG::HIERARCHY');

aqlFunctions.register('CREATE::ORG::HIERARCHY', function (organisations) {
  'use strict';
  var byId = {};
  var roots = [];
  organisations.forEach(function (organisation) {
    byId[organisation.id] = organisation;
    organisation.organisations = [];
  });
  organisations.forEach(function (organisation) {
    var parent = organisation.parentOrgEntity && byId[organisation.parentOrgEntity.id];
    if (parent) {
      parent.organisations.push(organisation);
    } else {
      roots.push(organisation);
    }
  });
  return roots;
}, true);

log('debug', new Date() + 'Registering function COS::SIMILARITY');

aqlFunctions.register('COS::SIMILARITY', function (text1, text2, splitRegex) {
  'use strict';
  var count = function (text) {
    var counts = {};
    text.split(new RegExp(splitRegex)).forEach(function (token) {
      if (token.length > 0) {
        counts[token] = (counts[token] || 0) + 1;
      }
    });
    return counts;
  };
  var first = count(text1);
  var second = count(text2);
  var dot = 0, firstNorm = 0, secondNorm = 0;
  Object.keys(first).forEach(function (token) {
    firstNorm += first[token] * first[token];
    if (second[token]) {
      dot += first[token] * second[token];
    }
  });
  Object.keys(second).forEach(function (token) {
    secondNorm += second[token] * second[token];
  });
  return firstNorm === 0 || secondNorm === 0 ? 0 : dot / Math.sqrt(firstNorm * secondNorm);
}, true);

log('debug', new Date() + 'Creating collections');

${DOCUMENT_COLLECTIONS}.forEach(function (name) {
  db._create(name);
});

${EDGE_COLLECTIONS}.forEach(function (name) {
  db._createEdgeCollection(name);
});

log('debug', new Date() + 'Inserting countries');

db.${COUNTRY_COLLECTION}.save(${COUNTRIES});

log('debug', new Date() + 'Creating the root organisation');

db.${ORGANISATION_COLLECTION}.save(${ROOT_ORGANISATION});

log('debug', new Date() + 'Database ready (version ${VERSION})');
