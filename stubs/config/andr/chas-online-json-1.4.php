{
  "version": ["1.5"],
  "urgentUpdate": false,
  "link_app": "http://tv-config.example/andr/update.apk",
  "whatNew": {
    "title_new": "Что нового в 1.5",
    "description_new": "В этой версии:",
    "items_new": ["программа передач на весь день", "быстрее запуск", "исправлены ошибки"]
  },
  "link_streem": "http://tv-config.example/live/channel.m3u8",
  "timerStartNexProgramm": 3725
}
