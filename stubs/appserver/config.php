{"homeurl":"HOST/index/home","app":"WX|Circle","url":"HOST/share.apk","versioncode":"16","versionname":"1.6","updatedesc":"修复已知问题","updatetype":0}
